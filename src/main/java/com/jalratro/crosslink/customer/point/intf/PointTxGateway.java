package com.jalratro.crosslink.customer.point.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * 积分交易(PA_TX)写入网关接口定义
 *
 */
public interface PointTxGateway {
	/**
	 * 更新用户积分和价介手续费计算基数
	 * 
	 * @param runtimeParameters 环境参数
	 * @param custId 客户ID
	 * @param custOwnerId 客户管理单元ID
	 * @param pntAvlDelta 积分变更额
	 * @param txType 交易类型
	 * @param txUomNum 单据编号
	 * @param fscalDate 会计日期
	 * @param refNum 参考号
	 * @param remark 描述
	 * @param pntPsDelta 价介手续费计算基数增量
	 * @param brandId 品牌ID
	 * @param pntEncDelta 可兑换积分额增量
	 * @param pntActDelta 有效额增量
	 * @param unitHierId 结构节点ID
	 * @param message 消息
	 * @param status 状态
	 * @return 是否操作成功
	 * @throws RemoteException 远程异常
	 */
	@TxMode(TxMode.COMMIT)
	public boolean updateBalance(HashMap<String, Object> runtimeParameters,
			BigDecimal custId, BigDecimal custOwnerId, BigDecimal pntAvlDelta,
			String txType, BigDecimal txUomNum, Date fscalDate, String refNum,
			String remark, BigDecimal pntPsDelta, String brandId,
			BigDecimal pntEncDelta, BigDecimal pntActDelta,
			String unitHierId, VariantHolder<String> message,
			VariantHolder<String> status) throws RemoteException;

	/**
	 * 更新用户积分和价介手续费计算基数
	 * 
	 * @param runtimeParameters 环境参数集合
	 * @param currCustId 当前顾客ID
	 * @param custOwnerId 顾客所属单位ID
	 * @param pntAvlDelta 积分变化额
	 * @param txType 交易类型
	 * @param fscalDate 会计日期
	 * @param refNum 参考号
	 * @param remark 备注
	 * @param pntPsDelta 价介手续费计算基数增量
	 * @param origTxFullId 原始业务单据ID
	 * @param pntEnc 可兑换积分额
	 * @param pntAct 当前有效积分额
	 * @param unitHierId 结构节点ID
	 * @param message 消息
	 * @param status 状态
	 * @return 是否操作成功
	 * @throws RemoteException 远程异常
	 */
	@TxMode(TxMode.COMMIT)
	public boolean updateBalance(HashMap<String, Object> runtimeParameters,
			BigDecimal currCustId, BigDecimal custOwnerId,
			BigDecimal pntAvlDelta, String txType, Date fscalDate,
			String refNum, String remark, BigDecimal pntPsDelta,
			String origTxFullId, BigDecimal pntEnc, BigDecimal pntAct,
			String unitHierId, VariantHolder<String> message,
			VariantHolder<String> status) throws RemoteException;

	/**
	 * 更新品牌积分
	 * 
	 * @param runtimeParameters 环境参数集合
	 * @param custId 顾客ID
	 * @param custOwnerId 顾客所属公司ID
	 * @param pntAvlDelta 积分变化量
	 * @param pntPsDelta 价介手续费计算基数增量
	 * @param fscalDate 会计日期
	 * @param refNum 参考号
	 * @param remark 描述
	 * @param pntEncDelta 可兑换积分额增量
	 * @param unitHierId 结构节点ID
	 * @param brandIds 品牌ID列表
	 * @param pntAvlDeltas 积分变化量列表
	 * @param pntEncDeltas 可兑换积分额增量列表
	 * @param txType 交易类型
	 * @param message 消息
	 * @param status 状态
	 * @return 是否操作成功
	 * @throws RemoteException 远程异常
	 */
	@TxMode(TxMode.COMMIT)
	public boolean updateBrandsBalance(
			HashMap<String, Object> runtimeParameters, BigDecimal custId, BigDecimal custOwnerId,
			BigDecimal pntAvlDelta, BigDecimal pntPsDelta, Date fscalDate,
			String refNum, String remark, BigDecimal pntEncDelta,
			String unitHierId, String[] brandIds,
			BigDecimal[] pntAvlDeltas, BigDecimal[] pntEncDeltas, String txType, 
			VariantHolder<String> message, VariantHolder<String> status) throws RemoteException;
	
	/**
	 * 更新品牌积分
	 * 
	 * @param runtimeParameters 环境参数集合
	 * @param custId 顾客ID
	 * @param custOwnerId 顾客所属公司ID
	 * @param pntAvlDelta 积分变化量
	 * @param fscalDate 会计日期
	 * @param refNum 参考号
	 * @param remark 描述
	 * @param pntPsDelta 价介手续费计算基数增量
	 * @param unitHierId 结构节点ID
	 * @param brandIds 品牌ID列表
	 * @param pntAvlDeltas 积分变化量列表
	 * @param pntEncDeltas 可兑换积分额增量列表
	 * @param txType 交易类型
	 * @param message 消息
	 * @param status 状态
	 * @return 是否操作成功
	 * @throws RemoteException 远程异常
	 */
	@TxMode(TxMode.COMMIT)
	public boolean updateBrandsBalance(
			HashMap<String, Object> runtimeParameters, BigDecimal custId, BigDecimal custOwnerId,
			BigDecimal pntAvlDelta, Date fscalDate, String refNum,
			String remark, BigDecimal pntPsDelta, String unitHierId, String[] brandIds,
			BigDecimal[] pntAvlDeltas, BigDecimal[] pntEncDeltas, String txType, 
			VariantHolder<String> message, VariantHolder<String> status) throws RemoteException;
}
