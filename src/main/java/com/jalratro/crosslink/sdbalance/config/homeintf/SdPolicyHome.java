package com.jalratro.crosslink.sdbalance.config.homeintf;

import com.jalratro.crosslink.sdbalance.config.intf.SdPolicy;

/**
 * 供求平衡配置管理参数接口
 */
public interface SdPolicyHome extends SdPolicy {

}
