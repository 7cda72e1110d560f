package com.jalratro.crosslink.sales.document.homeintf;

import com.jalratro.crosslink.sales.document.intf.SalesProductRtRate;

/**
 * <p>Description: Entity Proxy Interface</p>
 */
public interface SalesProductRtRateHome extends SalesProductRtRate {



}
