// Stand-in for the gateway driver of an external sales system (online shop). No such system is
// reachable, so every call answers false with the reason.
package com.jalratro.workbench.device.standin;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.device.ExSysGateway;

import java.util.HashMap;

public class StandInExSysGateway extends StandInDevice implements ExSysGateway {

  private boolean refuse(String operation, VariantHolder<String> message) {
    message.value = String.format("%s: no external system is connected, the %s was not done.",
        getName(), operation);
    return false;
  }

  public boolean connnectionSetup(HashMap<String, Object> keys,
      VariantHolder<HashMap<String, Object>> data, VariantHolder<String> message) {
    return refuse("connection setup", message);
  }

  public boolean controlSetup(HashMap<String, Object> keys,
      VariantHolder<HashMap<String, Object>> data, VariantHolder<String> message) {
    return refuse("control setup", message);
  }

  public boolean downloadOrder(HashMap<String, Object> keys,
      VariantHolder<HashMap<String, Object>> data, VariantHolder<String> message) {
    return refuse("order download", message);
  }

  public boolean downloadProduct(HashMap<String, Object> keys,
      VariantHolder<HashMap<String, Object>> data, VariantHolder<String> message) {
    return refuse("product download", message);
  }

  public boolean uploadStock(HashMap<String, Object> keys,
      VariantHolder<HashMap<String, Object>> data, VariantHolder<String> message) {
    return refuse("stock upload", message);
  }

  public boolean informOrder(HashMap<String, Object> keys,
      VariantHolder<HashMap<String, Object>> data, VariantHolder<String> message) {
    return refuse("order notice", message);
  }
}
