// Stand-in for the WeChat Pay service behind WXPay: no pay service is reachable, so every order
// it is asked about is unpaid (pay_status "fail", trade_status NOTPAY).
package com.jalratro.workbench.device.wxpay.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.device.wxpay.homeintf.WXPayHome;

import java.util.Date;
import java.util.HashMap;

public class WXPayWaiter implements WXPayHome {

  public boolean queryOrderStatus(HashMap<String, Object> input,
      VariantHolder<HashMap<String, Object>> output, VariantHolder<String> error) {
    HashMap<String, Object> result = new HashMap<String, Object>();
    result.put("pay_status", "fail");
    result.put("out_trade_no", input.get("out_trade_no"));
    result.put("trade_status", "NOTPAY");
    result.put("error_code_des", "No WeChat Pay service is connected; the order is not paid.");
    result.put("rsp_time", new Date());
    output.value = result;
    return true;
  }
}
