package com.jalratro.crosslink.generalaffairs.config.homeintf;

import com.jalratro.crosslink.generalaffairs.config.intf.AloType;

/** ALO_TYPE */
public interface AloTypeHome extends AloType {
}
