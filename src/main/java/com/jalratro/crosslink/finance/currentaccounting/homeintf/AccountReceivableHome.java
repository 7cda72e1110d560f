/*
 * Adds a register operation to the AccountReceivable contract, taking unit, partner, date,
 * document type, id and number, subject type, currency, amount and remarks.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.intf.AccountReceivable;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

public abstract interface AccountReceivableHome
  extends AccountReceivable
{
  /**
   * Marked TxMode READ, matching the payable register and unlike singleBalanceOut.
   */
  @TxMode(value=TxMode.READ)
  public abstract boolean register(BigDecimal unitId, BigDecimal partnerId, Date date, String docType, BigDecimal docId, String docNum, String subjectType, String currencyId, BigDecimal amount, String remarks, VariantHolder<String> errorMessage);
}
