package com.jalratro.workbench.device.alipay.homeintf;

import com.jalratro.workbench.device.alipay.intf.AlipayPay;

/**
 * Server-side view of AlipayPay.
 */
public interface AlipayPayHome extends AlipayPay {
}
