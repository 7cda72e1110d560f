package com.jalratro.crosslink.retail.ad.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * 广告相关信息.
 */
public interface Ad extends EntityReadable, EntityFlushable {
}
