/*
 * Payment terminal contract in two halves: ten operations sharing one shape (request map in,
 * receipt holder out, message holder for the refusal reason) and ten matching can* capability
 * queries, plus needPrintBill. A driver that lacks an operation can answer false to its can*
 * query, and the boolean returned by the operation itself reports the outcome of one attempt. The
 * receipt map carries the card and reference numbers back to the caller.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.util.HashMap;

/**
 * A bank card or wallet terminal (MIS POS) linked to the counter. Each operation takes the request
 * (PAY_MODE_CODE, PAY_VAL, CARD_NUM, REF_NUM, SWF_NUM, customer and document keys...), fills the
 * receipt map (CARD_NUM, REF_NUM, SWF_NUM and, when the terminal split the amount, DDT_PAY_LIST or
 * DDT_PAY_MODE_CODE/DDT_PAY_VAL) and answers true, or puts the reason into the message and
 * answers false. The can* calls tell which operations the terminal offers; needPrintBill whether
 * a slip is to be printed after an operation.
 */
public interface MisPos extends Device {

  boolean signIn(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> receipt,
      VariantHolder<String> message);

  boolean signOut(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> receipt,
      VariantHolder<String> message);

  /**
   * Answering true does not mean the whole amount went through one pay mode; the receipt may split
   * it, so callers read DDT_PAY_LIST or DDT_PAY_MODE_CODE/DDT_PAY_VAL instead of assuming a single
   * payment.
   */
  boolean pay(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> receipt,
      VariantHolder<String> message);

  boolean cancel(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> receipt,
      VariantHolder<String> message);

  boolean refund(HashMap<String, Object> request, VariantHolder<HashMap<String, Object>> receipt,
      VariantHolder<String> message);

  boolean queryBalance(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message);

  boolean settleAccounts(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message);

  boolean reprintLast(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message);

  boolean reprintAppointed(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message);

  boolean reprintLastsettleAccountsBill(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message);

  boolean canSignIn();

  boolean canSignOut();

  boolean canPay();

  boolean canCancel();

  boolean canRefund();

  boolean canQueryBalance();

  boolean canSettleAccounts();

  boolean canReprintLast();

  boolean canReprintAppointed();

  boolean canReprintLastsettleAccountsBill();

  /**
   * Takes no arguments, so its answer cannot differ between operations.
   */
  boolean needPrintBill();
}
