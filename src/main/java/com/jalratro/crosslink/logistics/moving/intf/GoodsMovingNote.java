/*
 * Declares the actions on a goods moving note: confirm and redo, execute and reverseExecute,
 * suspend and resume, and abolish. It also declares two generators that create notes from
 * applications or from limits. Every method is marked TxMode.COMMIT, returns success as a boolean
 * with text in a message holder, and may throw RemoteException.
 */
package com.jalratro.crosslink.logistics.moving.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * The seven document actions take the document object or key and also return an object through
 * result. generateByGma takes a unit id, term code and parameter map, and generateByLimits takes a
 * motId and parameter map; both report only through the message.
 */
public interface GoodsMovingNote extends EntityWaiter {

	// 确认
	@TxMode(TxMode.COMMIT)
	abstract public boolean confirm(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	// 退回
	@TxMode(TxMode.COMMIT)
	abstract public boolean redo(Object key,
			VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	// 执行
	@TxMode(TxMode.COMMIT)
	public abstract boolean execute(Object obj, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	// 执行撤销
	@TxMode(TxMode.COMMIT)
	public abstract boolean reverseExecute(Object obj, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	// 挂起
	@TxMode(TxMode.COMMIT)
	public abstract boolean suspend(Object obj, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	// 解挂
	@TxMode(TxMode.COMMIT)
	public abstract boolean resume(Object obj, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	// 废止
	@TxMode(TxMode.COMMIT)
	public abstract boolean abolish(Object obj, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	// 按货物移动申请生成货物移动单
	@TxMode(TxMode.COMMIT)
	public abstract boolean generateByGma(BigDecimal unitId, String termCode,
			HashMap<String, Object> param, VariantHolder<String> message) throws RemoteException;

	// 按限额生成货物移动单
	@TxMode(TxMode.COMMIT)
	public abstract boolean generateByLimits(BigDecimal motId,
			HashMap<String, Object> param, VariantHolder<String> message) throws RemoteException;
}
