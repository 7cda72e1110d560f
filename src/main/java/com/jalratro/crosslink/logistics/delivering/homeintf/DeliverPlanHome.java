package com.jalratro.crosslink.logistics.delivering.homeintf;

import com.jalratro.crosslink.logistics.delivering.intf.DeliverPlan;

/**
 * <p>
 * Description: Component interface for bean: DeliverPlan
 * </p>
 */
public interface DeliverPlanHome extends DeliverPlan {
}
