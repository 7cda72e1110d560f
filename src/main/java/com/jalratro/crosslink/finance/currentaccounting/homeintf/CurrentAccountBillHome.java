/*
 * Exposes the CurrentAccountBill contract as a home type and adds no members.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.intf.CurrentAccountBill;

public abstract interface CurrentAccountBillHome
  extends CurrentAccountBill
{}
