package com.jalratro.crosslink.customer.settle.homeintf;

import com.jalratro.crosslink.customer.settle.intf.PointSettleControl;

/**
 * <code>PointSettleControlHome</code>的远程主接口。
 *
 */
public interface PointSettleControlHome extends PointSettleControl {
}
