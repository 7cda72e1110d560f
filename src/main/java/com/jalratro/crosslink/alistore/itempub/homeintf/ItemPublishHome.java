/*
 * Home interface that adds no methods to ItemPublish.
 */
package com.jalratro.crosslink.alistore.itempub.homeintf;

import com.jalratro.crosslink.alistore.itempub.intf.ItemPublish;

public interface ItemPublishHome extends ItemPublish {
}
