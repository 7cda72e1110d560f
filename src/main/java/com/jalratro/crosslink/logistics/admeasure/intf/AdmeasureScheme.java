package com.jalratro.crosslink.logistics.admeasure.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 配量方案业务单元接口。
 */
public interface AdmeasureScheme extends EntityWaiter, EntityListable {

	/**
	 * 获取结构。载入分量表的结构。
	 * 
	 * @param alloc
	 *            数据块持有者。
	 * @param message
	 *            消息持有者。如果切换数据块重新填充消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.READ)
	public boolean getAllocStructure(VariantHolder<Object> alloc,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * 列出配量方案分量。
	 * 
	 * @param scheme
	 *            方案格式化键。
	 * @param products
	 *            商品集格式化键。
	 * @param alloc
	 *            数据块持有者。如果切换多个数据块，重新填充数据块持有者。
	 * @param message
	 *            消息持有者。如果切换数据块重新填充消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.READ)
	public boolean listAlloc(Object scheme, Object products,
			VariantHolder<Object> alloc, VariantHolder<String> message)
			throws RemoteException;
	
	/**
	 * 刷新列表。
	 * 
	 * @param alloc
	 *            更新的数据块。
	 * @param holder
	 *            数据块持有者。
	 * @param message
	 *            消息持有者。如果切换数据块重新填充消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.COMMIT)
	public boolean flush(Object addInfo, Object alloc,
			VariantHolder<Object> holder, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * 列出可用任务。
	 * 
	 * @param tasks
	 *            列出可用任务。
	 * @param criteria
	 *            任务筛选键。
	 * @param table
	 *            任务概要表。
	 * @param message
	 *            消息持有者。如果切换数据块重新填充消息持有者。
	 * @return 是否成功执行。
	 * @param selector
	 *            待刷新列的筛选键。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.READ)
	public boolean listAvailableTask(Object criteria, Object selector,
			Object tasks, VariantHolder<Object> table,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * 列供应关系。
	 * 
	 * @param criteria
	 *            供应关系筛选键。
	 * @param selector
	 *            商品指标格式化键。
	 * @param rel
	 *            供应关系数据块持有者。
	 * @param message
	 *            消息持有者。如果切换数据块重新填充消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.READ)
	public boolean listSupply(Object criteria, Object selector, Object prod,
			VariantHolder<Object> rel, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * 列需求关系。
	 * 
	 * @param criteria
	 *            供应关系筛选键。
	 * @param selector
	 *            商品指标格式化键。
	 * @param rel
	 *            需求关系数据块持有者。
	 * @param message
	 *            消息持有者。如果切换数据块重新填充消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.READ)
	public boolean listDemand(Object criteria, Object selector,
			Object prod, VariantHolder<Object> rel, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * 列商品集。
	 * 
	 * @param criteria
	 *            商品集筛选键。
	 * @param selector
	 *            商品组格式化键。
	 * @param rel
	 *            商品集数据块持有者。
	 * @param message
	 *            消息持有者。如果切换数据块重新填充消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.READ)
	public boolean listProduct(Object criteria, Object selector, Object prodSts,
			VariantHolder<Object> rel, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * 生成可用商品分量。
	 * 
	 * @param criteria
	 *            商品筛选键。
	 * @param message
	 *            消息持有者。如果切换数据块重新填充消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.COMMIT)
	public boolean generate(Object criteria, Object addInf,
			VariantHolder<String> message) throws RemoteException;
}
