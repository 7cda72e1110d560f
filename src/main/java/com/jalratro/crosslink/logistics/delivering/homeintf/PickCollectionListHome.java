package com.jalratro.crosslink.logistics.delivering.homeintf;

import com.jalratro.crosslink.logistics.delivering.intf.PickCollectionList;

/**
 * <p>
 * Description: Component interface for bean: PickCollectionList
 * </p>
 */
public interface PickCollectionListHome extends PickCollectionList {
}
