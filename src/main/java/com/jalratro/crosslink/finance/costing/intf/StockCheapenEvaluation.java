package com.jalratro.crosslink.finance.costing.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 减值评估窗口
 */
public abstract interface StockCheapenEvaluation {

	/**
	 * 跌价评估列表
	 * @param filter  检索条件
	 * @param options
	 * @param result
	 * @param message
	 * @return
	 * @throws RemoteException
	 */
	@TxMode(TxMode.READ)
	public boolean report(Object filter,Object options,
			VariantHolder<Object> result,
			VariantHolder<String> message)throws RemoteException; 
	
}
