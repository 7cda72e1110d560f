// Stand-in for the Alipay service behind AlipayPay: no pay service is reachable, so every order it
// is asked about waits for the buyer to pay (pay_status "fail", trade_status WAIT_BUYER_PAY).
package com.jalratro.workbench.device.alipay.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.device.alipay.homeintf.AlipayPayHome;

import java.util.Date;
import java.util.HashMap;

public class AlipayPayWaiter implements AlipayPayHome {

  private static final String UNPAID = "No Alipay service is connected; the order is not paid.";

  public boolean queryOrderStatus(HashMap<String, Object> input,
      VariantHolder<HashMap<String, Object>> output, VariantHolder<String> error) {
    HashMap<String, Object> result = new HashMap<String, Object>();
    result.put("pay_status", "fail");
    result.put("out_trade_no", input.get("out_trade_no"));
    result.put("trade_status", "WAIT_BUYER_PAY");
    result.put("error_code_des", UNPAID);
    result.put("rsp_time", new Date());
    output.value = result;
    return true;
  }

  public boolean query(Object key, HashMap<String, Object> input,
      VariantHolder<HashMap<String, Object>> output, VariantHolder<String> error) {
    HashMap<String, Object> result = new HashMap<String, Object>();
    result.put("trade_status", "WAIT_BUYER_PAY");
    result.put("trade_status_des", UNPAID);
    output.value = result;
    return true;
  }
}
