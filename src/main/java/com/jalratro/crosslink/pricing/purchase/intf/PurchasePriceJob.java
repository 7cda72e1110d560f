package com.jalratro.crosslink.pricing.purchase.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Batch execution of pricing notes; list comes from EntityListable, and execute takes a key of
 * owning unit and note number.
 */
public interface PurchasePriceJob extends EntityListable {

	/**
	 * 执行定价单
	 * @param key 主键：所属单位及定价单编号
	 * @param message 出错信息，输出参数
	 * @return 成功为true
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean execute(Object key, VariantHolder<String> message) throws RemoteException;
}
