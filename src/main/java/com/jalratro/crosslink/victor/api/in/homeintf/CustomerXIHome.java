package com.jalratro.crosslink.victor.api.in.homeintf;

import com.jalratro.crosslink.victor.api.in.intf.CustomerXI;

/**
 * 客户主数据 ->Victor
 */
public interface CustomerXIHome extends CustomerXI{
}
