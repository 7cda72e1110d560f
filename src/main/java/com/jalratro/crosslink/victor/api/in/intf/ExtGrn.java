package com.jalratro.crosslink.victor.api.in.intf;

import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.EntityWaiter;

/**
 * 第三方推送会员中心入库单 ->Victor
 */
public interface ExtGrn extends EntityReadable, EntityWaiter {
}
