package com.jalratro.crosslink.finance.cashbook.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

/**
 * <p>Title: 现金记账服务</p>
 *
 * <p>Description: 现金记账，包括HA_TX流水账更新和HA余额更新。</p>
 *
 */

public interface CashAccountBookerHome {

  /**
   * 更新账户余额。
   * @param unitId Unit ID
   * @param haId Ha ID
   * @param txDate 交易日期
   * @param docType 单据类型
   * @param docUnitId 单据单位ID
   * @param docNum 收付款单据号
   * @param currId 交易货币
   * @param rcvVal 收款金额
   * @param payVal 付款金额
   * @param cfCode 现金流量核算代码
   * @param remarks 记录
   * @param message VariantHolder
   * @return boolean
   */
  @TxMode(TxMode.COMMIT)
  public boolean updateBalance(BigDecimal unitId, BigDecimal haId,
                               Date txDate, String docType,
                               BigDecimal docUnitId, String docNum,
                               BigDecimal currId, BigDecimal rcvVal,
                               BigDecimal payVal, String cfCode,
                               String remarks, VariantHolder<String> message);

  /**
   * 更新账户余额。
   * @param unitId Unit ID
   * @param haId Ha ID
   * @param txDate 交易日期
   * @param docType 单据类型
   * @param docUnitId 单据单位ID
   * @param docNum 收付款单据号
   * @param currId 交易货币
   * @param rcvVal 收款金额
   * @param payVal 付款金额
   * @param remarks 记录
   * @param message VariantHolder
   * @return boolean
   */
  @TxMode(TxMode.COMMIT)
  public boolean updateBalance(BigDecimal unitId, BigDecimal haId,
                               Date txDate, String docType,
                               BigDecimal docUnitId, String docNum,
                               BigDecimal currId, BigDecimal rcvVal,
                               BigDecimal payVal, String remarks,
                               VariantHolder<String> message);
}
