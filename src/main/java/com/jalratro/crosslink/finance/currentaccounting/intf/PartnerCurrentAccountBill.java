package com.jalratro.crosslink.finance.currentaccounting.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * {@link #bill(BigDecimal mnBillId, String finVH, Object preparedData, VariantHolder mrResult, VariantHolder mrMessage)} :<br/>
 * <br/>
 * finVH 表明交易类型；<br/>
 * preparedData 可以为 null 或 NULL（Variant），此时结果集为空集，如果预备数据不正确则抛出异常。
 */
public interface PartnerCurrentAccountBill {
  /**
   * Read-only bill query. finVH gives the transaction type, and null or NULL preparedData yields
   * an empty result.
   */
  @TxMode(TxMode.READ)
  public boolean bill(BigDecimal mnBillId, String finVH, Object preparedData,
                      VariantHolder<Object> mrResult, VariantHolder<String> mrMessage)
      throws RemoteException;

  /**
   * Adds an mnMonitorId scope to bill.
   */
  @TxMode(TxMode.READ)
  public boolean billMonitored(BigDecimal mnBillId, BigDecimal mnMonitorId,
                               String finVH, Object preparedData,
                               VariantHolder<Object> mrResult, VariantHolder<String> mrMessage)
      throws RemoteException;
}
