package com.jalratro.crosslink.victor.api.in.homeintf;

import com.jalratro.crosslink.victor.api.in.intf.ExtGdn;

/**
 * 第三方推送会员中心出库单 ->Victor
 */
public interface ExtGdnHome extends ExtGdn{
}
