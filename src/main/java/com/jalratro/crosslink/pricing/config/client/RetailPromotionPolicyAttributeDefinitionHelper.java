/*
 * Keeps one process-wide copy of all attribute definitions. load fetches them by calling list with
 * a null locator on an RMI stub, getRecordSet loads on first use, and clear, registered with
 * BufferPool by method name, drops the copy so the next read fetches it again.
 */
package com.jalratro.crosslink.pricing.config.client;

import com.jalratro.crosslink.pricing.config.intf.RetailPromotionPolicyAttributeDefinition;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;

public class RetailPromotionPolicyAttributeDefinitionHelper {

  /**
   * Null means not loaded; only load assigns a record set here.
   */
  private static RecordSet cache = null;

  static {
    BufferPool.register(
      RetailPromotionPolicyAttributeDefinitionHelper.class, "clear");
  }

  /**
   * The null check repeats inside the lock, so concurrent first callers fetch only once. On
   * failure the list remarks or the remote message become a RuntimeException and cache stays null,
   * so a later call tries again.
   */
  public static synchronized void load() {
    if (null == cache) {
      RetailPromotionPolicyAttributeDefinition imp = new RMIProxy(Consumer.
        getDefaultConsumer().getSession()).newStub(RetailPromotionPolicyAttributeDefinition.class);
      VariantHolder result = new VariantHolder();
      result.value = new TransientRecordSet();
      VariantHolder remarks = new VariantHolder();
      try {
        if (!imp.list(null, result, remarks)) {
          throw new RuntimeException( (String) remarks.value);
        }
      } catch (RemoteException ex) {
        throw new RuntimeException(ex.getMessage());
      }
      cache = (RecordSet) result.value;
    }
  }

  public static synchronized void clear() {
    cache = null;
  }

  /**
   * This null check is unsynchronized; load repeats it under the lock before fetching.
   */
  public static RecordSet getRecordSet() {
    if (null == cache) {
      load();
    }
    return cache;
  }
}
