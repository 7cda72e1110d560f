package com.jalratro.crosslink.retail.ad.homeintf;

import com.jalratro.crosslink.retail.ad.intf.AdSchedule;

/**
 * <code>AdSchedule</code>的本地Home接口.
 */
public interface AdScheduleHome extends AdSchedule {
}
