package com.jalratro.crosslink.generalaffairs.config.homeintf;

import com.jalratro.crosslink.generalaffairs.config.intf.ArnType;

/** ARN_TYPE */
public interface ArnTypeHome extends ArnType {
}
