package com.jalratro.crosslink.customer.settle.homeintf;

import com.jalratro.crosslink.customer.settle.intf.PointSettleJob;

/**
 * <code>PointSettleJobHome</code>的远程主接口。
 *
 */
public interface PointSettleJobHome extends PointSettleJob {

}
