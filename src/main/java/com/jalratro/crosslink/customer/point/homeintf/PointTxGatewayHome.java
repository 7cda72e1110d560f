package com.jalratro.crosslink.customer.point.homeintf;

import com.jalratro.crosslink.customer.point.intf.PointTxGateway;

/**
 * 积分交易网关Home接口
 */
public interface PointTxGatewayHome extends PointTxGateway {
}
