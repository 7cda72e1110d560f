package com.jalratro.crosslink.customer.settle.homeintf;

import com.jalratro.crosslink.customer.settle.intf.PointSettleLog;

/**
 * <code>PointSettleLogHome</code>的远程主接口。
 *
 */
public interface PointSettleLogHome extends PointSettleLog {
}
