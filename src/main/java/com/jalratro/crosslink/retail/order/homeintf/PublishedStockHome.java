package com.jalratro.crosslink.retail.order.homeintf;

import com.jalratro.crosslink.retail.order.intf.PublishedStock;

/**
 * <code>PublishedStock</code>'s home interface.
 *
 */
public interface PublishedStockHome extends PublishedStock {}
