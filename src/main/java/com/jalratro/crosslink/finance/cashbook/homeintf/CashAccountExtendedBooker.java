package com.jalratro.crosslink.finance.cashbook.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

/**
 * <p>Title: 账户资料扩展记账服务</p>
 *
 * <p>Description: 账户资料扩展记账。修改某种账户的同时，更新账户的某些扩展资料。</p>
 *
 */

public interface CashAccountExtendedBooker {

  /**
   * 更新账户扩展资料。
   * @param unitId 单位代码
   * @param haId 账户ID
   * @param txDate 交易日期
   * @param docType 单据类型
   * @param docUnitId 单据单位代码
   * @param docNum 单据号
   * @param currId 币币种ID
   * @param rcvVal 收款金额
   * @param payVal 付款金额
   * @param remarks 备注
   * @param message VariantHolder
   * @return boolean
   */
  @TxMode(TxMode.COMMIT)
  public boolean updateExtendedBalance(BigDecimal unitId, BigDecimal haId,
                                         Date txDate, String docType,
                                         BigDecimal docUnitId, String docNum,
                                         BigDecimal currId, BigDecimal rcvVal,
                                         BigDecimal payVal, String remarks,
                                         VariantHolder<String> message);

}
