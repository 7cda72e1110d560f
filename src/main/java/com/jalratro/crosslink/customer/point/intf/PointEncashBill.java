package com.jalratro.crosslink.customer.point.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 积分兑换单据(PEB)接口定义
 *
 */
public interface PointEncashBill extends EntityWaiter {
	/**
	 * 主表操作:确认
	 * 
	 * @param keys 主表主键
	 * @param affectedRows 影响的行数
	 * @param message 消息
	 * @return 是否成功
	 * @throws RemoteException 远程异常
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(Object keys, VariantHolder<Object> affectedRows,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * 主表操作:重做
	 * 
	 * @param keys 主表主键
	 * @param affectedRows 影响的行数
	 * @param message 消息
	 * @return 是否成功
	 * @throws RemoteException 远程异常
	 */
	@TxMode(TxMode.COMMIT)
	public boolean redo(Object keys, VariantHolder<Object> affectedRows,
			VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 主表操作:取消
	 * 
	 * @param keys 主表主键
	 * @param affectedRows 影响的行数
	 * @param message 消息
	 * @return 是否成功
	 * @throws RemoteException 远程异常
	 */
	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object keys, VariantHolder<Object> affectedRows,
			VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 主表操作:执行
	 * 
	 * @param keys 主表主键
	 * @param affectedRows 影响的行数
	 * @param message 消息
	 * @return 是否成功
	 * @throws RemoteException 远程异常
	 */
	@TxMode(TxMode.COMMIT)
	public boolean execute(Object keys, VariantHolder<Object> affectedRows,
			VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 主表操作:执行冲销
	 * 
	 * @param keys 主表主键
	 * @param keys2 响应主键
	 * @param keys3 响应主键2
	 * @param message 消息
	 * @return 是否成功
	 * @throws RemoteException 远程异常
	 */
	@TxMode(TxMode.COMMIT)
	public boolean reverse(Object keys, VariantHolder<Object> keys2, VariantHolder<Object> keys3,
			VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 从表操作:查询
	 * 
	 * @param lowerType 从表操作符
	 * @param lowerKeys 从表主键
	 * @param records 结果集
	 * @param message 消息
	 * @return 是否成功
	 * @throws RemoteException 远程异常
	 */
	@TxMode(TxMode.READ)
	public boolean listLower(String lowerType, Object lowerKeys,
			VariantHolder<Object> records, VariantHolder<String> message)
			throws RemoteException;
		
}
