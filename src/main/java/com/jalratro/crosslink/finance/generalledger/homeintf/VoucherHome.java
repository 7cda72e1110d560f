/*
 * Merges the Voucher operations with those of SysTodoHome, declaring nothing further.
 */
package com.jalratro.crosslink.finance.generalledger.homeintf;

import com.jalratro.crosslink.finance.generalledger.intf.Voucher;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface VoucherHome extends Voucher, SysTodoHome {
}
