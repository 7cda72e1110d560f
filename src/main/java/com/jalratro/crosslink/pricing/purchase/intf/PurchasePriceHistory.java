package com.jalratro.crosslink.pricing.purchase.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Read-only query over historical purchase prices; it has the same list signature as
 * PurchasePrice.
 */
public interface PurchasePriceHistory {
	
	/**
	 * 获取采购历史价列表
	 * @param condition 查询条件
	 * @param extra 查询条件扩展
	 * @param recordSet 采购价列表，输出参数
	 * @param message 出错信息，输出参数
	 * @return 成功为true
	 * @throws RemoteException
	 */
	@TxMode(TxMode.READ)
	public boolean list(Object condition, Object extra, VariantHolder<Object> recordSet, VariantHolder<String> message) throws RemoteException;
}
