/*
 * Combines the SubsidyVoucher contract with SysTodoHome into one home type and adds no members.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.intf.SubsidyVoucher;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public abstract interface SubsidyVoucherHome
  extends SubsidyVoucher, SysTodoHome
{}
