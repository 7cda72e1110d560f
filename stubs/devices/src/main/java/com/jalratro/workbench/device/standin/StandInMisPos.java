// Stand-in for a MIS POS (bank card / wallet terminal) driver. No terminal is connected, so every
// operation answers false with the reason: a payment through it stays unpaid. The can* answers
// come from the settings canSignIn, canPay, ... ("T" or "true"), needPrintBill from needPrint.
package com.jalratro.workbench.device.standin;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.device.MisPos;

import java.util.HashMap;

public class StandInMisPos extends StandInDevice implements MisPos {

  private boolean refuse(String operation, VariantHolder<String> message) {
    message.value = String.format("%s: no payment terminal is connected, the %s was not done.",
        getName(), operation);
    return false;
  }

  private boolean setting(String key) {
    String value = properties.getProperty(key, "").trim();
    return value.equalsIgnoreCase("T") || value.equalsIgnoreCase("true");
  }

  public boolean signIn(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message) {
    return refuse("sign-in", message);
  }

  public boolean signOut(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message) {
    return refuse("sign-out", message);
  }

  public boolean pay(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message) {
    return refuse("payment of " + request.get("PAY_VAL"), message);
  }

  public boolean cancel(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message) {
    return refuse("cancellation", message);
  }

  public boolean refund(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message) {
    return refuse("refund of " + request.get("PAY_VAL"), message);
  }

  public boolean queryBalance(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message) {
    return refuse("balance query", message);
  }

  public boolean settleAccounts(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message) {
    return refuse("settlement", message);
  }

  public boolean reprintLast(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message) {
    return refuse("reprint", message);
  }

  public boolean reprintAppointed(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message) {
    return refuse("reprint", message);
  }

  public boolean reprintLastsettleAccountsBill(HashMap<String, Object> request,
      VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> message) {
    return refuse("reprint", message);
  }

  public boolean canSignIn() {
    return setting("canSignIn");
  }

  public boolean canSignOut() {
    return setting("canSignOut");
  }

  public boolean canPay() {
    return setting("canPay");
  }

  public boolean canCancel() {
    return setting("canCancel");
  }

  public boolean canRefund() {
    return setting("canRefund");
  }

  public boolean canQueryBalance() {
    return setting("canQueryBalance");
  }

  public boolean canSettleAccounts() {
    return setting("canSettleAccounts");
  }

  public boolean canReprintLast() {
    return setting("canReprintLast");
  }

  public boolean canReprintAppointed() {
    return setting("canReprintAppointed");
  }

  public boolean canReprintLastsettleAccountsBill() {
    return setting("canReprintLastsettleAccountsBill");
  }

  public boolean needPrintBill() {
    return setting("needPrint");
  }
}
