/*
 * Combines the ReceiptVoucher contract with SysTodoHome into one home type and adds no members.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.intf.ReceiptVoucher;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public abstract interface ReceiptVoucherHome
  extends ReceiptVoucher, SysTodoHome
{}
