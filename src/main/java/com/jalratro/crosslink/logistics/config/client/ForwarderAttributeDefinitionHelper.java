/*
 * Fetches one record set from the remote ForwarderAttributeDefinition service over the default
 * consumer session and keeps it in a static cache. getRecordSet loads it on first use, load does
 * nothing while the cache is filled, and clear empties it so that the next getRecordSet fetches
 * again. The static block registers the class with BufferPool, naming its clear method.
 */
package com.jalratro.crosslink.logistics.config.client;

import com.jalratro.crosslink.logistics.config.intf.ForwarderAttributeDefinition;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;

public class ForwarderAttributeDefinitionHelper {
  
  private static RecordSet recordSetCache = null;
  
  static {
    BufferPool.register(ForwarderAttributeDefinitionHelper.class, "clear");
  }
  
  public static synchronized void load() {
    if (recordSetCache != null) {
      return;
    }
    
    ForwarderAttributeDefinition forwarderAttributeDefinition = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(ForwarderAttributeDefinition.class);
  
    VariantHolder recordSet = new VariantHolder();

    recordSet.value = new TransientRecordSet();

    VariantHolder errorMessage = new VariantHolder();
    
    try {
      // list fills the supplied holder in place. A false result carries its message in
      // errorMessage. On either failure the cache stays null, so a later call tries again.
      if (!forwarderAttributeDefinition.list(null, recordSet, errorMessage)) {
        throw new RuntimeException((String)errorMessage.value);
      }
    } catch (RemoteException e) {
      throw new RuntimeException(e.getMessage());
    }
    
    recordSetCache = (RecordSet)recordSet.value;
  }

  public static synchronized void clear() {
    recordSetCache = null;
  }
  
  public static RecordSet getRecordSet() {
    if (recordSetCache == null) {
      load();
    }
    
    return recordSetCache;
  }
}
