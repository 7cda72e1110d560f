package com.jalratro.crosslink.logistics.delivering.homeintf;

import com.jalratro.crosslink.logistics.delivering.intf.CollectionList;

/**
 * <p>
 * Description: Component interface for bean: CollectionList
 * </p>
 */
public interface CollectionListHome extends CollectionList {
}
