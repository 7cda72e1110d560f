package com.jalratro.crosslink.generalaffairs.config.homeintf;

import com.jalratro.crosslink.generalaffairs.config.intf.ArqType;

/** ARQ_TYPE */
public interface ArqTypeHome extends ArqType {
}
