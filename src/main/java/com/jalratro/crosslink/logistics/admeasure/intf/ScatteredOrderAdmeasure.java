package com.jalratro.crosslink.logistics.admeasure.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * 零散订单配量处理单元接口。
 */
public interface ScatteredOrderAdmeasure {

	/**
	 * 获取配量子任务信息。
	 * <p>
	 * <b>提示</b><br>
	 * 当子任务处于非“待配量”状态或被其他用户使用时，将抛出异常。
	 * 
	 * @param rccId
	 *            库存控制中心ID。
	 * @param subTaskId
	 *            子任务ID。
	 * @param user
	 *            用户登录ID。
	 * @param task
	 *            配量子任务信息数据块。
	 * @param message
	 *            消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.READ)
	public boolean getTask(String rccId, BigDecimal subTaskId, String user,
			VariantHolder<Object> task, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * 列子任务表列表。
	 * 
	 * @param taskCriteria
	 *            子任务查询条件。
	 * @param subTasks
	 *            子任务表列表数据表持有者。
	 * @param message
	 *            消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.READ)
	public boolean listTask(Object taskCriteria, VariantHolder<Object> subTasks,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * 安排配量。
	 * 
	 * @param rccId
	 *            库存控制中心ID。
	 * @param subTaskId
	 *            子任务ID。
	 * @param user
	 *            用户登录ID。
	 * @param weScp
	 *            仓库范围。为null则使用库存控制中心下所有仓库。 <blockquote>
	 *            BigDecimal：仓库ID。 <br>
	 *            Object[]：仓库ID表。 </blockquote>
	 * @param credits
	 *            信誉客户ID表。
	 * @param tactics
	 *            配量作业策略键表。
	 * @param bCompleted
	 *            输出参数。指示子任务是否已经完成。
	 * @param subEmp
	 *            子任务表雇用数据跟踪字段数据表持有者。
	 * @param message
	 *            消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.COMMIT)
	public boolean admeasure(String rccId, BigDecimal subTaskId, String user,
			Object weScp, Object credits, Object tactics,
			VariantHolder<Boolean> bCompleted,
			VariantHolder<Object[]> subEmp, VariantHolder<String> message)
			throws RemoteException;
	
	/**
	 * 安排自动配量。
	 * 
	 * @param rccId
	 *            库存控制中心ID。
	 * @param subTaskId
	 *            子任务ID。
	 * @param user
	 *            用户登录ID。
	 * @param weScp
	 *            仓库范围。为null则使用库存控制中心下所有仓库。 <blockquote>
	 *            BigDecimal：仓库ID。 <br>
	 *            Object[]：仓库ID表。 </blockquote>
	 * @param bCompleted
	 *            输出参数。指示子任务是否已经完成。
	 * @param subEmp
	 *            子任务表雇用数据跟踪字段数据表持有者。
	 * @param message
	 *            消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.COMMIT)
	public boolean autoAdmeasure(String rccId, BigDecimal subTaskId, String user,
			Object weScp, VariantHolder<Boolean> bCompleted,
			VariantHolder<Object[]> subEmp, VariantHolder<String> message)
			throws RemoteException;
}
