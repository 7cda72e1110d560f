package com.jalratro.crosslink.customer.deposit.homeintf;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * 
 * 账务操作封装方法
 *
 */
public interface DepositAccountBookerHome {

	/**
	 * 账户余额变动，更新账户余额，同时记录账户变动流水
	 * 
	 * @param balanceBefore
	 *            变动前的余额
	 * @param frozenBalanceBefore
	 *            变动前的冻结金额
	 * @param delta
	 *            变动金额
	 * @param bookDate
	 *            入账时间
	 * @param accountNo
	 *            账户号码
	 * @param currencyCode
	 *            币种代码
	 * @param exchangeRate
	 *            汇率
	 * @param sourceType
	 *            来源类别
	 * @param creditFee
	 *            手续费
	 * @param debitFee
	 *            手续费
	 * @param remark
	 *            备注
	 * @param message
	 *            消息
	 * @return true：操作成功；false：操作失败
	 */
	@TxMode(TxMode.COMMIT)
	public abstract boolean updateBalance(
			BigDecimal balanceBefore,
			BigDecimal frozenBalanceBefore,
			BigDecimal delta, 
			Date bookDate,
			String accountNo,
			String currencyCode,
			BigDecimal exchangeRate,
			String sourceType,
			BigDecimal creditFee,
			BigDecimal debitFee,
			String remark,
			VariantHolder<String> message
	);
	
	/**
	 * 账户余额变动，更新账户余额，同时记录账户变动流水
	 * 
	 * @param balanceBefore
	 *            变动前的余额
	 * @param delta
	 *            变动金额
	 * @param bookDate
	 *            入账时间
	 * @param accountNo
	 *            账户号码
	 * @param currencyCode
	 *            币种代码
	 * @param exchangeRate
	 *            汇率
	 * @param sourceType
	 *            来源类别
	 * @param creditFee
	 *            手续费
	 * @param debitFee
	 *            手续费
	 * @param remark
	 *            备注
	 * @param message
	 *            消息
	 * @return true：操作成功；false：操作失败
	 */
	@TxMode(TxMode.COMMIT)
	public abstract boolean updateBalance(
			BigDecimal balanceBefore,
			BigDecimal delta,
			Date bookDate,
			String accountNo,
			String currencyCode,
			BigDecimal exchangeRate,
			String sourceType,
			BigDecimal creditFee,
			BigDecimal debitFee,
			String remark,
			VariantHolder<String> message
	);
	
	/**
	 * 账户余额变动，更新账户余额，同时记录账户变动流水
	 * 
	 * @param balanceBefore
	 *            变动前的余额
	 * @param frozenBalanceBefore
	 *            变动前的冻结金额
	 * @param delta
	 *            变动金额
	 * @param bookDate
	 *            入账时间
	 * @param accountNo
	 *            账户号码
	 * @param currencyCode
	 *            币种代码
	 * @param exchangeRate
	 *            汇率
	 * @param sourceType
	 *            来源类别
	 * @param creditFee
	 *            手续费
	 * @param debitFee
	 *            手续费
	 * @param amountScaleTo
	 *            尾差平衡上限金额
	 * @param remark
	 *            备注
	 * @param balanceAfter
	 *            变动后的余额
	 * @param message
	 *            消息
	 * @return true：操作成功；false：操作失败
	 */
	@TxMode(TxMode.COMMIT)
	public abstract boolean updateBalance(
			BigDecimal balanceBefore,
			BigDecimal frozenBalanceBefore,
			BigDecimal delta,
			Date bookDate,
			String accountNo,
			String currencyCode,
			BigDecimal exchangeRate,
			String sourceType,
			BigDecimal creditFee,
			BigDecimal debitFee,
			BigDecimal amountScaleTo,
			String remark,
			VariantHolder<BigDecimal> balanceAfter,
			VariantHolder<String> message
	);

	/**
	 * 生成电子券
	 * 
	 * @param totalAmountBefore
	 *            变动前的金额
	 * @param frozenAmountBefore
	 *            变动前的冻结金额
	 * @param amount
	 *            变动金额
	 * @param effectiveDate
	 *            生效日期
	 * @param egcContextBefore
	 *            电子券上下文
	 * @param accountNo
	 *            账户号码
	 * @param currencyCode
	 *            币种代码
	 * @param exchangeRate
	 *            汇率
	 * @param sourceType
	 *            来源类别
	 * @param agioRate
	 *            折扣率
	 * @param remark
	 *            备注
	 * @param totalAmountAfter
	 *            变动后的余额
	 * @return true：操作成功；false：操作失败
	 */
	@TxMode(TxMode.COMMIT)
	public abstract boolean generateEgc(
			BigDecimal totalAmountBefore,
			BigDecimal frozenAmountBefore,
			BigDecimal amount,
			Date effectiveDate,
			HashMap<String, Object> egcContextBefore,
			String accountNo,
			String currencyCode,
			BigDecimal exchangeRate,
			String sourceType,
			BigDecimal agioRate,
			String remark,
			VariantHolder<BigDecimal> totalAmountAfter,
			VariantHolder<String> egcContextAfter
	);
	
	/**
	 * 生成电子券
	 * 
	 * @param totalAmountBefore
	 *            变动前的金额
	 * @param amount
	 *            变动金额
	 * @param effectiveDate
	 *            生效日期
	 * @param egcContextBefore
	 *            电子券上下文
	 * @param accountNo
	 *            账户号码
	 * @param currencyCode
	 *            币种代码
	 * @param exchangeRate
	 *            汇率
	 * @param sourceType
	 *            来源类别
	 * @param agioRate
	 *            折扣率
	 * @param remark
	 *            备注
	 * @param totalAmountAfter
	 *            变动后的余额
	 * @return true：操作成功；false：操作失败
	 */
	@TxMode(TxMode.COMMIT)
	public abstract boolean generateEgc(
			BigDecimal totalAmountBefore,
			BigDecimal amount,
			Date effectiveDate,
			HashMap<String, Object> egcContextBefore,
			String accountNo,
			String currencyCode,
			BigDecimal exchangeRate,
			String sourceType,
			BigDecimal agioRate,
			String remark,
			VariantHolder<BigDecimal> totalAmountAfter,
			VariantHolder<String> egcContextAfter
	);
	
	/**
	 * 生成电子券
	 * 
	 * @param totalAmountBefore
	 *            变动前的金额
	 * @param amount
	 *            变动金额
	 * @param effectiveDate
	 *            生效日期
	 * @param accountNo
	 *            账户号码
	 * @param currencyCode
	 *            币种代码
	 * @param exchangeRate
	 *            汇率
	 * @param sourceType
	 *            来源类别
	 * @param agioRate
	 *            折扣率
	 * @param remark
	 *            备注
	 * @param totalAmountAfter
	 *            变动后的余额
	 * @return true：操作成功；false：操作失败
	 */
	@TxMode(TxMode.COMMIT)
	public abstract boolean generateEgc(
			BigDecimal totalAmountBefore,
			BigDecimal amount,
			Date effectiveDate,
			String accountNo,
			String currencyCode,
			BigDecimal exchangeRate,
			String sourceType,
			BigDecimal agioRate,
			String remark,
			VariantHolder<BigDecimal> totalAmountAfter,
			VariantHolder<String> egcContextAfter
	);
	
	/**
	 * 消费电子券
	 * 
	 * @param amount
	 *            电子券额度
	 * @param totalAmountBefore
	 *            变动前的已用额度
	 * @param erp
	 *            占用比例
	 * @param frozenAmountBefore
	 *            变动前的冻结金额
	 * @param bookingDate
	 *            入账时间
	 * @param refEgcNos
	 *            电子券编号
	 * @param currencyCode
	 *            币种代码
	 * @param exchangeRate
	 *            汇率
	 * @param sourceType
	 *            来源类别
	 * @param agioRate
	 *            折扣率
	 * @param remark
	 *            备注
	 * @param totalAmountAfter
	 *            变动后的余额
	 * @param outputEgcNos
	 *            电子券列表
	 * @return true：操作成功；false：操作失败
	 */
	@TxMode(TxMode.COMMIT)
	public abstract boolean consumeEgc(
			BigDecimal amount, 
			BigDecimal totalAmountBefore, 
			BigDecimal[] erp,
			BigDecimal frozenAmountBefore,
			Date bookingDate, 
			String refEgcNos, 
			String currencyCode,
			BigDecimal exchangeRate, 
			String sourceType, 
			BigDecimal agioRate, 
			String remark,
			VariantHolder<RecordSet> totalAmountAfter,
			VariantHolder<String> outputEgcNos
	);
	
	/**
	 * 消费电子券
	 * 
	 * @param amount
	 *            电子券额度
	 * @param totalAmountBefore
	 *            变动前的已用额度
	 * @param erp
	 *            占用比例
	 * @param bookingDate
	 *            入账时间
	 * @param refEgcNos
	 *            电子券编号
	 * @param currencyCode
	 *            币种代码
	 * @param exchangeRate
	 *            汇率
	 * @param sourceType
	 *            来源类别
	 * @param agioRate
	 *            折扣率
	 * @param remark
	 *            备注
	 * @param totalAmountAfter
	 *            变动后的余额
	 * @param outputEgcNos
	 *            电子券列表
	 * @return true：操作成功；false：操作失败
	 */
	@TxMode(TxMode.COMMIT)
	public abstract boolean consumeEgc(
			BigDecimal amount, 
			BigDecimal totalAmountBefore, 
			BigDecimal[] erp,
			Date bookingDate, 
			String refEgcNos, 
			String currencyCode,
			BigDecimal exchangeRate, 
			String sourceType, 
			BigDecimal agioRate, 
			String remark,
			VariantHolder<RecordSet> totalAmountAfter,
			VariantHolder<String> outputEgcNos
	);
	
	/**
	 * 恢复电子券额度
	 * 
	 * @param amount
	 *            电子券额度
	 * @param consumedAmountBefore
	 *            变动前的已用额度
	 * @param frozenAmountBefore
	 *            变动前的冻结金额
	 * @param bookingDate
	 *            入账时间
	 * @param refEgcNo
	 *            电子券编号
	 * @param currencyCode
	 *            币种代码
	 * @param exchangeRate
	 *            汇率
	 * @param sourceType
	 *            来源类别
	 * @param agioRate
	 *            折扣率
	 * @param remark
	 *            备注
	 * @param consumedAmountAfter
	 *            变动后的余额
	 * @return true：操作成功；false：操作失败
	 */
	@TxMode(TxMode.COMMIT)
	public abstract boolean recoverEgc(
			BigDecimal amount,
			BigDecimal consumedAmountBefore,
			BigDecimal frozenAmountBefore,
			Date bookingDate,
			String refEgcNo,
			String currencyCode,
			BigDecimal exchangeRate,
			String sourceType,
			BigDecimal agioRate,
			String remark,
			VariantHolder<RecordSet> consumedAmountAfter,
			VariantHolder<String> outputEgcNos
	);
	
	/**
	 * 恢复电子券额度
	 * 
	 * @param amount
	 *            电子券额度
	 * @param consumedAmountBefore
	 *            变动前的已用额度
	 * @param bookingDate
	 *            入账时间
	 * @param refEgcNo
	 *            电子券编号
	 * @param currencyCode
	 *            币种代码
	 * @param exchangeRate
	 *            汇率
	 * @param sourceType
	 *            来源类别
	 * @param agioRate
	 *            折扣率
	 * @param remark
	 *            备注
	 * @param consumedAmountAfter
	 *            变动后的余额
	 * @return true：操作成功；false：操作失败
	 */
	@TxMode(TxMode.COMMIT)
	public abstract boolean recoverEgc(
			BigDecimal amount,
			BigDecimal consumedAmountBefore,
			Date bookingDate,
			String refEgcNo,
			String currencyCode,
			BigDecimal exchangeRate,
			String sourceType,
			BigDecimal agioRate,
			String remark,
			VariantHolder<RecordSet> consumedAmountAfter,
			VariantHolder<String> outputEgcNos
	);
	
	/**
	 * 恢复电子券额度
	 * 
	 * @param amount
	 *            电子券额度
	 * @param consumedAmountBefore
	 *            变动前的已用额度
	 * @param bookingDate
	 *            入账时间
	 * @param accountNo
	 *            账户号码
	 * @param currencyCode
	 *            币种代码
	 * @param exchangeRate
	 *            汇率
	 * @param sourceType
	 *            来源类别
	 * @param consumedAmountAfter
	 *            变动后的余额
	 * @param message
	 *            消息
	 * @return true：操作成功；false：操作失败
	 */
	@TxMode(TxMode.COMMIT)
	public abstract boolean recoverEgc(
			BigDecimal amount,
			BigDecimal consumedAmountBefore,
			Date bookingDate,
			String accountNo,
			String currencyCode,
			BigDecimal exchangeRate,
			String sourceType,
			VariantHolder<RecordSet> consumedAmountAfter,
			VariantHolder<String> message
	);
}
