/*
 * Combines the CurrentAccountVoucher contract with SysTodoHome into one home type and declares no
 * members of its own.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.intf.CurrentAccountVoucher;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public abstract interface CurrentAccountVoucherHome
  extends CurrentAccountVoucher, SysTodoHome
{}
