package com.jalratro.crosslink.retail.transaction.homeintf;

import com.jalratro.crosslink.retail.transaction.intf.PaymentGatewayLog;

/**
 * 支付对账日志
 */
public interface PaymentGatewayLogHome extends PaymentGatewayLog {
}
