package com.jalratro.crosslink.customer.settle.homeintf;

import com.jalratro.crosslink.customer.settle.intf.DepositSettleJob;

/**
 * <code>DepositSettleJobHome</code>的远程主接口。
 *
 */
public interface DepositSettleJobHome extends DepositSettleJob {

}
