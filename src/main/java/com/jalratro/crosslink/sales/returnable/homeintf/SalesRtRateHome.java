/*
 * Adds no members to the rate interface; the rate waiter implements this type.
 */
package com.jalratro.crosslink.sales.returnable.homeintf;

import com.jalratro.crosslink.sales.returnable.intf.SalesRtRate;

public interface SalesRtRateHome extends SalesRtRate {

}
