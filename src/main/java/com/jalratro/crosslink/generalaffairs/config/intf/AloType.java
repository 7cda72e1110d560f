package com.jalratro.crosslink.generalaffairs.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/** ALO_TYPE */
public interface AloType extends EntityReadable, EntityFlushable {
}
