package com.jalratro.crosslink.customer.deposit.homeintf;

import com.jalratro.crosslink.customer.deposit.intf.DepositBill;

/**
 * 
 * 批即时领域对象
 *
 */
public abstract interface DepositBillHome extends DepositBill {

	
}
