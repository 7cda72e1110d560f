package com.jalratro.crosslink.customer.point.homeintf;

import com.jalratro.crosslink.customer.point.intf.PointPurge;

/**
 * 积分清除Home接口。
 */
public interface PointPurgeHome extends PointPurge {
}
