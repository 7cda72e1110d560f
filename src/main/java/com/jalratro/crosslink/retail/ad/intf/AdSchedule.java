package com.jalratro.crosslink.retail.ad.intf;

import com.jalratro.econnect.plant.EntityWaiter;

/**
 * 广告调度相关.
 */
public interface AdSchedule extends EntityWaiter {
}
