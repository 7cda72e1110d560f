package com.jalratro.crosslink.customer.deposit.homeintf;

import com.jalratro.crosslink.customer.deposit.intf.BatchDepositBill;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * 
 * 批处理非即时交易领域对象
 *
 */
public abstract interface BatchDepositBillHome extends BatchDepositBill, SysTodoHome {
	
}
