package com.jalratro.crosslink.logistics.delivering.homeintf;

import com.jalratro.crosslink.logistics.delivering.intf.BoxDeliver;

/**
 * <p>
 * Description: Component interface for bean: BoxDeliver
 * </p>
 */
public interface BoxDeliverHome extends BoxDeliver {
}
