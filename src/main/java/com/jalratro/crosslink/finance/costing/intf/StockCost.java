package com.jalratro.crosslink.finance.costing.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * 产品成本<br>
 */
public abstract interface StockCost extends EntityReadable, EntityFlushable {

	/**
	 * 取指定计算周期实体<br>
	 * 
	 * @param stockClsId
	 *            存货分类ID
	 * @param itemId
	 *            存货Id
	 * @param avgCost
	 *            月末移动加权平均成本
	 * @param message
	 *            返回消息
	 * @return 是否找到
	 * @throws RemoteException
	 */
	@TxMode(TxMode.READ)
	public boolean getSelf(BigDecimal stockClsId, BigDecimal itemId,
			VariantHolder<BigDecimal> avgCost, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * Older form without the stock class id; the overload taking stockClsId should be used
	 * instead.
	 */
	@Deprecated
	@TxMode(TxMode.READ)
	public boolean getSelf(BigDecimal itemId,
			VariantHolder<BigDecimal> avgCost, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * 取指定计算账套、计算周期实体<br>
	 * 
	 * @param unitId
	 *            组织Id
	 * @param stockClsId
	 *            存货分类Id
	 * @param itemId
	 *            存货Id
	 * @param avgCost
	 *            月末移动加权平均成本
	 * @param message
	 *            返回消息
	 * @return 是否找到
	 * @throws RemoteException
	 */
	@TxMode(TxMode.READ)
	public boolean getByUnit(BigDecimal unitId, BigDecimal stockClsId,
			BigDecimal itemId, VariantHolder<BigDecimal> avgCost,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Older form without the unit id; the overload taking unitId should be used instead.
	 */
	@Deprecated
	@TxMode(TxMode.READ)
	public boolean getByUnit(BigDecimal stockClsId, BigDecimal itemId,
			VariantHolder<BigDecimal> avgCost, VariantHolder<String> message)
			throws RemoteException;

}
