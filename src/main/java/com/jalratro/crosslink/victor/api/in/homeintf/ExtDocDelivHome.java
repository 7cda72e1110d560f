package com.jalratro.crosslink.victor.api.in.homeintf;

import com.jalratro.crosslink.victor.api.in.intf.ExtDocDeliv;

/**
 * 第三方推送会员中心销售交货单数据接口 ->Victor
 */
public interface ExtDocDelivHome extends ExtDocDeliv{
}
