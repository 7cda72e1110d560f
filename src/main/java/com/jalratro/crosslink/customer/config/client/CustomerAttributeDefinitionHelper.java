/*
 * Keeps a client-side copy of the full customer attribute definition list, fetched from the server
 * once and reused until cleared. getRecordSet calls load when the cache is empty. load fetches
 * through an RMI stub, and clear, registered with BufferPool by name, empties the cache so the
 * next call fetches again.
 */
package com.jalratro.crosslink.customer.config.client;

import com.jalratro.crosslink.customer.config.intf.CustomerAttributeDefinition;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;

/**
 * 客户属性定义辅助
 * 
 */
public class CustomerAttributeDefinitionHelper {
  private static RecordSet cache = null;

  static {
    BufferPool.register(CustomerAttributeDefinitionHelper.class, "clear");
  }

  public synchronized static void load() {
    if (cache == null) {
      // A false result from list or a remote error becomes a RuntimeException with the message,
      // and the cache stays null so a later call retries.
      CustomerAttributeDefinition server = new RMIProxy(Consumer.
          getDefaultConsumer().getSession()).newStub(CustomerAttributeDefinition.class);
      VariantHolder recassetListHolder = new VariantHolder();
      recassetListHolder.value = new TransientRecordSet();
      VariantHolder messageHolder = new VariantHolder();
      try {
        if (!server.list(null, recassetListHolder, messageHolder)) {
          throw new RuntimeException( (String) messageHolder.value);
        }
      } catch (RemoteException ex) {
        throw new RuntimeException(ex.getMessage());
      }
      cache = (RecordSet) recassetListHolder.value;
    }
  }

  public synchronized static void clear() {
    cache = null;
  }

  public static RecordSet getRecordSet() {
    // This unsynchronized check is repeated inside the synchronized load, so concurrent first
    // callers trigger only one fetch.
    if (cache == null) {
      load();
    }
    return cache;
  }
}
