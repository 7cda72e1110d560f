/*
 * Committing operations of the costing window: setting or cancelling period estimation from a
 * context object, and running or undoing the period calculation, each reporting through a message
 * holder.
 */
package com.jalratro.crosslink.finance.costing.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 库存成本计算窗口接口<br>
 */
public abstract interface StockCosting {
	/**
	 * 成本计算页设置和取消估价
	 * 
	 * @param context
	 * @param message
	 * @return
	 */
	@TxMode(TxMode.COMMIT)
	public boolean periodEstimate(Object context, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean periodCalculate(VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean periodUncalculate(VariantHolder<String> message)
			throws RemoteException;

}
