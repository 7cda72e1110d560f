package com.jalratro.crosslink.retail.counter.homeintf;

import com.jalratro.crosslink.retail.counter.intf.ShopTellerReport;

/**
 * Home-side view of ShopTellerReport; it adds no members of its own.
 */
public interface ShopTellerReportHome extends ShopTellerReport{
}
