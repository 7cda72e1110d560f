package com.jalratro.crosslink.logistics.admeasure.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * 配量操作单元接口。
 */
public interface AdmeasureUnit {

    /**
     * 获取配量任务。
     * 
     * @param taskId
     *            配量任务ID。
     * @param exclusiveUser
     *            专属用户ID。
     * @param user
     *            用户登录ID。
     * @param taskList
     *            复核检查列表数据块持有者。
     * @param message
     *            消息持有者。用户羁绊类异常将抛出异常，但消息持有者也将填充异常消息。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.READ)
    public boolean getTask(BigDecimal taskId, String exclusiveUser, String user,
            VariantHolder<Object> taskList, VariantHolder<String> message)
            throws RemoteException;

    /**
     * 列出配量任务。
     * 
     * @param taskId
     *            任务ID。
     * @param criteria
     *            任务筛选键。
     * @param msTasks
     *            主从任务关联表。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.READ)
    public boolean listTask(BigDecimal taskId, Object criteria,
            VariantHolder<Object> msTasks, VariantHolder<String> message)
            throws RemoteException;

    /**
     * 开始配量作业。 将把用户指定匹配的作业环节总任务状态更改为“约束”。
     * 
     * @param criteria
     *            CA筛选键。
     * @param user
     *            用户登录ID。
     * @param table
     *            作业表。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.COMMIT)
    public boolean startJob(Object[][] criteria, Object user,
            VariantHolder<Object[][]> table, VariantHolder<String> message)
            throws RemoteException;

    /**
     * 中止配量作业。 将把用户指定匹配的作业环节总任务状态更改为“空闲”。
     * 
     * @param condition
     *            配量作业表。如果切换数据块重新填充数据块持有者。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.COMMIT)
    public boolean stopJob(Object[][] condition, VariantHolder<String> message)
            throws RemoteException;

    /**
     * 验证配量工作单元。
     * 
     * @param criteria
     *            工作单元筛选键。
     * @param result
     *            结果数据格式化键（用于回传返回信息）。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.READ)
    public boolean validateCa(Object[][] criteria,
            VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException;

    /**
     * 验证配量作业顺畅、无阻急可用箱。
     * 
     * @param criteria
     *            作业筛选键。
     * @param user
     *            用户登录ID。
     * @param valid
     *            指示作业箱验证是否通过。
     * @param status
     *            状态。指示验证通过但需要弹出消息提示。
     * @param info
     *            信息VALUE_TYPE_STRING。返回交给界面提示的消息。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.READ)
    public boolean validateJob(Object[][] criteria, String user,
            VariantHolder<Boolean> valid, VariantHolder<Boolean> status,
            VariantHolder<Object> info, VariantHolder<String> message)
            throws RemoteException;

    /**
     * 确认配量作业。
     * 
     * @param criteria
     *            作业筛选键。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.COMMIT)
    public boolean confirmJob(Object[][] criteria,
            VariantHolder<String> message) throws RemoteException;

    /**
     * 重做配量作业。
     * 
     * @param criteria
     *            作业筛选键。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.COMMIT)
    public boolean redoJob(Object[][] criteria, VariantHolder<String> message)
            throws RemoteException;

    /**
     * 检查配量作业。
     * 
     * @param criteria
     *            作业筛选键。
     * @param message
     *            消息持有者。填充警告或者提示消息。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.COMMIT)
    public boolean checkJob(Object[][] criteria, VariantHolder<String> message)
            throws RemoteException;

    /**
     * 列出配量作业。
     * 
     * @param criteria
     *            作业筛选键。
     * @param msJobs
     *            主从复核作业关联表。
     * @param message
     *            消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.READ)
    public boolean listJob(Object criteria, VariantHolder<Object> msJobs,
            VariantHolder<String> message) throws RemoteException;

    /**
     * 刷新配量作业。 如果一组作业存在主从关系，既要刷新主表（作业类型=1），也要刷新从表（作业类型=2）。
     * 
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.COMMIT)
    public boolean flushJob(Object criteria, VariantHolder<Object> holder,
            VariantHolder<String> message) throws RemoteException;

    /**
     * 列出配量作业库存表。
     * 
     * @param taskId
     *            配量总任务ID。
     * @param jobs
     *            配量工作单元筛选键。
     * @param condition
     *            库存表的查询条件。
     * @param stock
     *            库存表（STS01-07）。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.READ)
    public boolean listJobStock(BigDecimal taskId, Object[][] jobs,
            Object condition, VariantHolder<Object> stock,
            VariantHolder<String> message) throws RemoteException;

    /**
     * 列出配量作业配量表。
     * 
     * @param taskId
     *            配量总任务ID。
     * @param jobs
     *            配量工作单元筛选键。
     * @param condition
     *            配量表的查询条件。
     * @param det
     *            配量表（CAA01-07）。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.READ)
    public boolean listJobDetail(BigDecimal taskId, Object[][] jobs,
            Object condition, VariantHolder<Object> det,
            VariantHolder<String> message) throws RemoteException;

    /**
     * 根据用户选择的仓库列出配量作业库存表。
     * 
     * @param taskId
     *            配量总任务ID。
     * @param jobs
     *            配量工作单元筛选键。
     * @param warehouse
     *            仓库选择键。
     * @param condition
     *            库存表的查询条件。
     * @param stock
     *            库存表（STS01-07）。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.READ)
    public boolean listJobStock(BigDecimal taskId, Object[][] jobs,
            Object warehouse, Object condition, VariantHolder<Object> stock,
            VariantHolder<String> message) throws RemoteException;

    /**
     * 根据用户选择的仓库列出配量作业配量表。
     * 
     * @param taskId
     *            配量总任务ID。
     * @param jobs
     *            配量工作单元筛选键。
     * @param warehouse
     *            仓库选择键。
     * @param condition
     *            配量表的查询条件。
     * @param det
     *            配量表（CAA01-07）。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.READ)
    public boolean listJobDetail(BigDecimal taskId, Object[][] jobs,
            Object warehouse, Object condition, VariantHolder<Object> det,
            VariantHolder<String> message) throws RemoteException;

    /**
     * 根据指定的商品类别Id和用户选择的仓库列出库存表。
     * 
     * @param taskId
     *            配量总任务ID。
     * @param classId
     *            商品类别Id。
     * @param warehouse
     *            仓库选择键。
     * @param condition
     *            库存表的查询条件。
     * @param stock
     *            库存表（STS01-07）。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.READ)
    public boolean listJobStockByProductClass(BigDecimal taskId,
            BigDecimal classId, Object warehouse, Object condition,
            VariantHolder<Object> stock, VariantHolder<String> message)
            throws RemoteException;

    /**
     * 根据指定的商品类别Id和用户选择的仓库列出配量表。
     * 
     * @param taskId
     *            配量总任务ID。
     * @param classId
     *            商品类别Id。
     * @param warehouse
     *            仓库选择键。
     * @param condition
     *            配量表的查询条件。
     * @param det
     *            配量表（CAA01-07）。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.READ)
    public boolean listJobDetailByProductClass(BigDecimal taskId,
            BigDecimal classId, Object warehouse, Object condition,
            VariantHolder<Object> det, VariantHolder<String> message)
            throws RemoteException;

    /**
     * 刷新配量单元配量表。
     * 
     * @param taskId
     *            配量总任务ID。
     * @param criteria
     *            单元筛选键。
     * @param det
     *            配量明细表。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
    @TxMode(TxMode.COMMIT)
    public boolean flushJobDetail(BigDecimal taskId, Object[][] criteria,
            Object det, VariantHolder<Object> table,
            VariantHolder<String> message) throws RemoteException;

    /**
     * 列出总任务一览表或配量作业箱装取表。
     * 
     * @param taskId
     *            配量总任务ID。
     * @param criteria
     *            配量工作单元筛选键。
     * @param tmBox
     *            总任务一览表或配量作业箱装取表的查询条件。
     * @param tms
     *            总任务一览表或配量作业箱装取表（按时间顺序排）。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
	@TxMode(TxMode.READ)
	public boolean listTaskBox(BigDecimal taskId, Object[][] criteria,
			Object tmBox, VariantHolder<Object> tms, VariantHolder<String> message)
			throws RemoteException;

    /**
     * 根据用户选择的仓库列出总任务一览表或配量作业箱装取表。
     * 
     * @param taskId
     *            配量总任务ID。
     * @param criteria
     *            配量工作单元筛选键。
     * @param tmBox
     *            总任务一览表或配量作业箱装取表的查询条件。
     * @param tms
     *            总任务一览表或配量作业箱装取表（按时间顺序排）。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
	@TxMode(TxMode.READ)
	public boolean listJobBox(BigDecimal taskId, Object[][] criteria,
			Object tmBox, VariantHolder<Object> tms, VariantHolder<String> message)
			throws RemoteException;

    /**
     * 刷新配量作业箱装取表或者总任务一览表表。
     * 
     * @param taskId
     *            配量总任务ID。
     * @param tm
     *            配量作业箱装取表或总任务一览表。
     * @param message
     *            消息持有者。如果切换数据块重新填充消息持有者。
     * @return 是否成功执行。
     * @throws RemoteException
     *             通信异常，调用失败。保证事务一致。
     */
	@TxMode(TxMode.COMMIT)
	public boolean flushJobBox(BigDecimal taskId, Object tm,
			VariantHolder<Object> tmHolder, VariantHolder<String> message)
			throws RemoteException;
}
