package com.jalratro.workbench.device.wxpay.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * WeChat Pay, as the server reaches it for the counter.
 */
public interface WXPay {

  /**
   * Asks the pay service for the state of an order. The input holds out_trade_no (the reference
   * number the counter sent), PAY_MODE_CODE and PAY_VAL. The output gets pay_status ("success",
   * "fail", else unknown), out_trade_no, trade_no, trade_status (SUCCESS, NOTPAY, CLOSED, REFUND,
   * REVOKED, PAYERROR), error_code_des, the request and response texts (scanPayQueryReqData,
   * scanPayQueryResData), rtn_code, rtn_msg and rsp_time. False, with the reason in the error,
   * when the service could not be asked.
   */
  @TxMode(TxMode.READ)
  boolean queryOrderStatus(HashMap<String, Object> input,
      VariantHolder<HashMap<String, Object>> output, VariantHolder<String> error)
      throws RemoteException;
}
