package com.jalratro.crosslink.pricing.purchase.intf;

import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Read-only purchase price lookups; both methods run with TxMode 0, unlike the write operations
 * elsewhere, which use TxMode 1.
 */
public interface PurchasePrice {

	/**
	 * 获取采购价格
	 * @param venderId 供应商编号
	 * @param defWarehId 默认仓库编号
	 * @param prodId 产品编号
	 * @param attrId 产品属性集编号
	 * @param qty 数量
	 * @param priceValue 价格值，输入输出参数
	 * @param message 出错信息，输出参数
	 * @return 成功为true
	 * @throws RemoteException
	 */
	@TxMode(TxMode.READ)
	public boolean get(BigDecimal venderId, BigDecimal defWarehId, String prodId, String attrId, BigDecimal qty, VariantHolder<PriceValue> priceValue, VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 获取采购价列表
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
