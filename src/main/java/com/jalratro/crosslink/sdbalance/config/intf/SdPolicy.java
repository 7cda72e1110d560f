package com.jalratro.crosslink.sdbalance.config.intf;

import com.jalratro.econnect.plant.EntityWaiter;

/**
 * 供求平衡配置管理参数接口
 */
public interface SdPolicy extends EntityWaiter {

}
