package com.jalratro.crosslink.customer.settle.homeintf;

import com.jalratro.crosslink.customer.settle.intf.DepositSettleLog;

/**
 * <code>DepositSettleLogHome</code>的远程主接口。
 *
 */
public interface DepositSettleLogHome extends DepositSettleLog {
}
