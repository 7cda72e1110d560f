package com.jalratro.crosslink.customer.settle.homeintf;

import com.jalratro.crosslink.customer.settle.intf.DepositSettleControl;

/**
 * <code>DepositSettleControlHome</code>的远程主接口。
 *
 */
public interface DepositSettleControlHome extends DepositSettleControl {
}
