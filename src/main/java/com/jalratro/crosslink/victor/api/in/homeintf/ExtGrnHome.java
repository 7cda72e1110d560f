package com.jalratro.crosslink.victor.api.in.homeintf;

import com.jalratro.crosslink.victor.api.in.intf.ExtGrn;

/**
 * 第三方推送会员中心入库单 ->Victor
 */
public interface ExtGrnHome extends ExtGrn{
}
