package com.jalratro.crosslink.sales.order.homeintf;

import com.jalratro.crosslink.sales.order.intf.CommissionSettle;

/**
 * 销售合同-佣金结算
 *
 */

public interface CommissionSettleHome extends CommissionSettle {
}
