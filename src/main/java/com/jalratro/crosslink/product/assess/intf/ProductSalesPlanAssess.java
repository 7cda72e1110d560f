package com.jalratro.crosslink.product.assess.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * 产品销售计划评核接口
 */
public interface ProductSalesPlanAssess {
	/**
	 * 评核产品销售计划
	 * 
	 * @return 是否成功
	 * @throws RemoteException
	 */
	@TxMode(TxMode.READ)
	public boolean report(
			BigDecimal psdId, 
			String counteractPlanId,
			Object updateCount,
			VariantHolder<Object> reason,
			VariantHolder<String> todoIds) throws RemoteException;
}
