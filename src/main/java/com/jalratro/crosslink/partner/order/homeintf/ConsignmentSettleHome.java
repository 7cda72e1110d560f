/*
 * Declares settlement operations for one vender and vendee pair. One method lists settlable items
 * between two bounds, and two methods write settlements. Every method returns a boolean and passes
 * any failure text back through errorMessage.
 */
package com.jalratro.crosslink.partner.order.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public abstract interface ConsignmentSettleHome
{
  /**
   * Writing settlements run under TxMode(1), while the listing runs under TxMode(0).
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean regularSettle(BigDecimal venderId, BigDecimal vendeeId, String settleMode, Object param, VariantHolder<String> errorMessage);
  
  /**
   * Listed results come back through data; fromParam and toParam set the range and are typed only
   * as Object.
   */
  @TxMode(TxMode.READ)
  public abstract boolean listSettlable(BigDecimal venderId, BigDecimal vendeeId, String settleMode, Object fromParam, Object toParam, VariantHolder<Object> data, VariantHolder<String> errorMessage);
  
  /**
   * Unlike regularSettle, this takes no settleMode; the caller supplies header and details objects
   * instead.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean freeSettle(BigDecimal venderId, BigDecimal vendeeId, Object header, Object details, VariantHolder<String> errorMessage);
}
