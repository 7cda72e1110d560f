/*
 * Contract for a link to an external shop system, where every call has the same shape: a key map
 * in, a data holder the driver may fill, and a message holder for the refusal reason, with the
 * boolean as the outcome. connnectionSetup and controlSetup configure the link for a shop, and
 * downloadOrder, downloadProduct, uploadStock and informOrder move data across it.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.util.HashMap;

/**
 * The link to an external sales system (an online shop) named by EX_SYS_ID. Each call takes its
 * keys (SHOP_ID, EX_CUO_NUM, PROD_STK, the consignment fields...), may return data in the holder,
 * and answers false with the reason in the message when the external system refuses. The two
 * setup calls let the user configure the link and its controls for a shop.
 */
public interface ExSysGateway extends Device {

  boolean connnectionSetup(HashMap<String, Object> keys,
      VariantHolder<HashMap<String, Object>> data, VariantHolder<String> message);

  boolean controlSetup(HashMap<String, Object> keys, VariantHolder<HashMap<String, Object>> data,
      VariantHolder<String> message);

  boolean downloadOrder(HashMap<String, Object> keys, VariantHolder<HashMap<String, Object>> data,
      VariantHolder<String> message);

  boolean downloadProduct(HashMap<String, Object> keys,
      VariantHolder<HashMap<String, Object>> data, VariantHolder<String> message);

  boolean uploadStock(HashMap<String, Object> keys, VariantHolder<HashMap<String, Object>> data,
      VariantHolder<String> message);

  boolean informOrder(HashMap<String, Object> keys, VariantHolder<HashMap<String, Object>> data,
      VariantHolder<String> message);
}
