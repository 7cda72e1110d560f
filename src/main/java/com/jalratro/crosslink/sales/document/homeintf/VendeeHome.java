package com.jalratro.crosslink.sales.document.homeintf;

import com.jalratro.crosslink.sales.document.intf.Vendee;

/**
 * <p>Description: Entity Proxy Interface</p>
 */
public interface VendeeHome extends Vendee {



}
