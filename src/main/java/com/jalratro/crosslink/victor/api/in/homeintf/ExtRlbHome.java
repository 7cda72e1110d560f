package com.jalratro.crosslink.victor.api.in.homeintf;

import com.jalratro.crosslink.victor.api.in.intf.ExtRlb;

/**
 * 第三方推送销售单数据接口 ->Victor
 */
public interface ExtRlbHome extends ExtRlb{
}
