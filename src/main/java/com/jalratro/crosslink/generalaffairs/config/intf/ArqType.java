package com.jalratro.crosslink.generalaffairs.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/** ARQ_TYPE */
public interface ArqType extends EntityReadable, EntityFlushable {
}
