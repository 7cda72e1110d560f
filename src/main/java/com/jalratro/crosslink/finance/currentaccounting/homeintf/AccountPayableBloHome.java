/*
 * Adds a singleBalanceOut operation to the AccountPayableBlo contract, so this home type exposes
 * both together.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.intf.AccountPayableBlo;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

public abstract interface AccountPayableBloHome
  extends AccountPayableBlo
{
  /**
   * Marked TxMode COMMIT; it returns a boolean outcome, and the caller passes in an errorMessage
   * holder.
   */
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean singleBalanceOut(BigDecimal unitId, BigDecimal partnerId, Date date, String docType, BigDecimal docId, String currencyId, BigDecimal amount, VariantHolder<String> errorMessage);
}
