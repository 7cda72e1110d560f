package com.jalratro.workbench.device.alipay.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * Alipay, as the server reaches it for the counter.
 */
public interface AlipayPay {

  /**
   * Asks the pay service for the state of an order, with the same input and output keys as
   * WXPay.queryOrderStatus; trade_status is one of TRADE_SUCCESS, WAIT_BUYER_PAY, TRADE_PENDING,
   * TRADE_CLOSED, TRADE_FINISHED.
   */
  @TxMode(TxMode.READ)
  boolean queryOrderStatus(HashMap<String, Object> input,
      VariantHolder<HashMap<String, Object>> output, VariantHolder<String> error)
      throws RemoteException;

  /**
   * Queries the trade of a payment gateway log entry (key) by out_trade_no, PAY_MODE_CODE and
   * PAY_VAL. The output gets trade_status, trade_no and trade_status_des.
   */
  @TxMode(TxMode.READ)
  boolean query(Object key, HashMap<String, Object> input,
      VariantHolder<HashMap<String, Object>> output, VariantHolder<String> error)
      throws RemoteException;
}
