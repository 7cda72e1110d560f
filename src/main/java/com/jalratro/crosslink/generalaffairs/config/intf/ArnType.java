package com.jalratro.crosslink.generalaffairs.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/** ARN_TYPE */
public interface ArnType extends EntityReadable, EntityFlushable {
}
