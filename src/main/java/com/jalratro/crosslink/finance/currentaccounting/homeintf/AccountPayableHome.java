/*
 * Adds a register operation to the AccountPayable contract, taking unit, partner, date, document
 * type, id and number, subject type, currency, amount and remarks.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.intf.AccountPayable;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

public abstract interface AccountPayableHome
  extends AccountPayable
{
  /**
   * Marked TxMode READ, unlike singleBalanceOut in the matching Blo home.
   */
  @TxMode(value=TxMode.READ)
  public abstract boolean register(BigDecimal unitId, BigDecimal partnerId, Date date, String docType, BigDecimal docId, String docNum, String subjectType, String currencyId, BigDecimal amount, String remarks, VariantHolder<String> errorMessage);
}
