package com.jalratro.crosslink.victor.api.in.homeintf;

import com.jalratro.crosslink.victor.api.in.intf.ExtBpb;

/**
 * 第三方推送积分数据接口 ->Victor
 */
public interface ExtBpbHome extends ExtBpb{
}
