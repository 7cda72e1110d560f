/*
 * Declares the actions on a goods moving application, in pairs: confirm and redo, check and
 * uncheck, suspend and resume, plus abolish. Every method takes the document key and returns
 * success as a boolean. Each hands back output through the result and message holders, is marked
 * TxMode.COMMIT and may throw RemoteException.
 */
package com.jalratro.crosslink.logistics.moving.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * GoodsMovingApplicationHome builds on this interface, adding the close and reuse actions.
 */
public interface GoodsMovingApplication extends EntityWaiter {
	// 确认
	@TxMode(TxMode.COMMIT)
	abstract public boolean confirm(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	// 退回
	@TxMode(TxMode.COMMIT)
	abstract public boolean redo(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	// 审核
	@TxMode(TxMode.COMMIT)
	abstract public boolean check(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	// 反审核
	@TxMode(TxMode.COMMIT)
	abstract public boolean uncheck(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	// 挂起
	@TxMode(TxMode.COMMIT)
	abstract public boolean suspend(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	// 解挂
	@TxMode(TxMode.COMMIT)
	abstract public boolean resume(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	// 废止
	@TxMode(TxMode.COMMIT)
	abstract public boolean abolish(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;
}
