package com.jalratro.crosslink.victor.api.in.homeintf;

import com.jalratro.crosslink.victor.api.in.intf.ExtTpn;

/**
 * 第三方退货单推送接口 ->Victor
 */
public interface ExtTpnHome extends ExtTpn{
}
