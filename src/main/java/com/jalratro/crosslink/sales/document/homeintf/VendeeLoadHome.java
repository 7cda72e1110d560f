package com.jalratro.crosslink.sales.document.homeintf;

import com.jalratro.crosslink.sales.document.intf.VendeeLoad;

/**
 * <p>Description: Entity Proxy Interface</p>
 */
public interface VendeeLoadHome extends VendeeLoad {



}
