package com.jalratro.workbench.device.wxpay.homeintf;

import com.jalratro.workbench.device.wxpay.intf.WXPay;

/**
 * Server-side view of WXPay.
 */
public interface WXPayHome extends WXPay {
}
