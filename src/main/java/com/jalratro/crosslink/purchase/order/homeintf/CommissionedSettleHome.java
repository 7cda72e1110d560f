package com.jalratro.crosslink.purchase.order.homeintf;

import com.jalratro.crosslink.purchase.order.intf.CommissionedSettle;

/**
 * 委托结算接口
 */
public interface CommissionedSettleHome extends CommissionedSettle {

}
