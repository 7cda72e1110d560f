package com.jalratro.crosslink.pricing.purchase.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Expert operations on purchase price lists; cloning writes new pricing notes, so it runs with
 * TxMode 1.
 */
public interface PurchasePriceExpert {
	
	/**
	 * 复制采购价单
	 * @param masterId		采购价单主键
	 * @param venderId		来源供应商
	 * @param defWarehIds		目标供应商
	 * @param ruleProperty		复制的属性
	 * @param idNumber			返回新id
	 * @param message			返回信息
	 * @return 成功为true
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean clonePriceList(BigDecimal masterId, BigDecimal venderId, BigDecimal[] defWarehIds, 
			HashMap<String, Object> ruleProperty ,VariantHolder<String[]> idNumber, VariantHolder<String> message) 
			throws RemoteException;
	
}
