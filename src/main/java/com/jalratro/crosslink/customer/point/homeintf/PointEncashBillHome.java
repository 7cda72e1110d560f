package com.jalratro.crosslink.customer.point.homeintf;

import com.jalratro.crosslink.customer.point.intf.PointEncashBill;

/**
 * 积分兑现单Home接口。
 */
public interface PointEncashBillHome extends PointEncashBill {
}
