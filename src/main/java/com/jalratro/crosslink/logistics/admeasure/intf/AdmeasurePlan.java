package com.jalratro.crosslink.logistics.admeasure.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 配量计划业务单元接口。
 */
public interface AdmeasurePlan extends EntityWaiter, EntityListable {

	/**
	 * 生成配量任务。
	 * 
	 * @param criteria
	 *            计划筛选键。
	 * @param user
	 *            用户登录ID。
	 * @param message
	 *            消息持有者。如果切换数据块重新填充消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.COMMIT)
	public boolean generate(Object criteria, Object user,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * 刷新接收方信息。 将调出倒库任务的出发地作为接收方（补货方）的信息（地点等）填充到明细和任务概要。
	 * 
	 * @param plan
	 *            计划格式化键。
	 * @param receiverInfos
	 *            数据块持有者。
	 * @param message
	 *            消息持有者。如果切换数据块重新填充消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.READ)
	public boolean refreshReceiverInfo(Object plan,
			VariantHolder<Object> receiverInfos, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * 刷新补货列表。将配量计划指定要货方允许补货的商品。
	 * 
	 * @param plan
	 *            计划格式化键。
	 * @param user
	 *            用户登录ID。
	 * @param restockList
	 *            数据块持有者。
	 * @param message
	 *            消息持有者。如果切换数据块重新填充消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.READ)
	public boolean refreshRestockList(Object plan, Object user,
			VariantHolder<Object> restockList, VariantHolder<String> message)
			throws RemoteException;
}
