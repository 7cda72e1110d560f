/*
 * Extends InvoiceQuota with quota operations keyed by unit, partner and quota type: register,
 * deregister, consume and checkProductClass. register takes an amount, deregister takes none, and
 * consume takes both an amount and a product class.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.intf.InvoiceQuota;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public abstract interface InvoiceQuotaHome
  extends InvoiceQuota
{
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean register(BigDecimal unitId, BigDecimal partnerId, String quotaType, BigDecimal amount, VariantHolder<String> errorMessage);
  
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean deregister(BigDecimal unitId, BigDecimal partnerId, String quotaType, VariantHolder<String> errorMessage);
  
  /**
   * Marked COMMIT, like register and deregister.
   */
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean consume(BigDecimal unitId, BigDecimal partnerId, String quotaType, String productClass, BigDecimal amount, VariantHolder<String> errorMessage);
  
  /**
   * This is the only method here marked TxMode READ rather than COMMIT, and it takes a product
   * class but no amount.
   */
  @TxMode(value=TxMode.READ)
  public abstract boolean checkProductClass(BigDecimal unitId, BigDecimal partnerId, String quotaType, String productClass, VariantHolder<String> errorMessage);
}
