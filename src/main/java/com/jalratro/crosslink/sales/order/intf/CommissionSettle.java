package com.jalratro.crosslink.sales.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * 销售合同佣金结算
 *
 */
public interface CommissionSettle {

	/**
	 * 正常结算
	 *
	 * @param maxAmount 最大结算金额，指MAX(0,实际需结算金额,参照金额)
	 * @param actCode 结算账户
	 * @param inObject 输入对象
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean regularSettle(BigDecimal maxAmount, String actCode, Object inObject, VariantHolder<String> outException)
			throws RemoteException;

	/**
	 * 获取结算信息
	 *
	 * @param maxAmount   结算金额
	 * @param actCode 清账账户
	 * @param wherePart whereInfo
	 * @param variantMap Map{}
	 * @param oulMap HashMap<String, Object>{ 返回行对象 }
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.READ)
	boolean listSettlable(BigDecimal maxAmount, String actCode, Object wherePart, Object variantMap,
			VariantHolder<Object> oulMap, VariantHolder<String> outException) throws RemoteException;

	/**
	 * 自由结算
	 *
	 * @param ncAmount 非现金结算金额(原币金额)
	 * @param wherePart whereInfo
	 * @param inObject 输入对象
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean freeSettle(BigDecimal ncAmount, Object wherePart, Object inObject, VariantHolder<String> outException)
			throws RemoteException;
}
