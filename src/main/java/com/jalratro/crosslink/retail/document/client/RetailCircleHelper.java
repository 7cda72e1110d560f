/*
 * Caches retail circle data fetched from the remote RetailCircle service: one full list, plus one
 * joined list per owner id. The class registers its clear method with BufferPool when loaded, so
 * that pool can drop both caches. Service failures become RuntimeExceptions carrying the service's
 * message.
 */
package com.jalratro.crosslink.retail.document.client;

import com.jalratro.crosslink.retail.document.intf.RetailCircle;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;

import java.math.BigDecimal;
import java.util.HashMap;

public class RetailCircleHelper {
  private static RecordSet cachedRecordSet = null;

  private static HashMap<BigDecimal, RecordSet> joinedRecordSets = new HashMap<BigDecimal, RecordSet>();

  static {
    BufferPool.register(RetailCircleHelper.class, "clear");
  }

  /**
   * Fetches only when nothing is cached and passes null as the filter argument. Holding the class
   * lock means concurrent callers trigger a single fetch.
   */
  public synchronized static void load() {
    if (cachedRecordSet == null) {
      RetailCircle retailCircle = new RMIProxy(Consumer
          .getDefaultConsumer().getSession())
          .newStub(RetailCircle.class);
      VariantHolder resultHolder = new VariantHolder();

      resultHolder.value = new TransientRecordSet();

      VariantHolder errorHolder = new VariantHolder();

      try {
        if (!retailCircle.list(null, resultHolder, errorHolder)) {
          throw new RuntimeException((String) errorHolder.value);
        }
      } catch (RemoteException e) {
        throw new RuntimeException(e.getMessage());
      }

      cachedRecordSet = (RecordSet) resultHolder.value;
    }
  }

  public synchronized static void clear() {
    cachedRecordSet = null;
    joinedRecordSets.clear();
  }

  /**
   * The check outside the lock is repeated inside load, so a race here still yields one fetch.
   */
  public static RecordSet getRecordSet() {
    if (cachedRecordSet == null) {
      load();
    }

    return cachedRecordSet;
  }

  public static RecordSet getJoinedRecordSet(BigDecimal ownerId) {
    // A null owner is replaced by the session's OWNER_ID before lookup, so a null argument and
    // that explicit id share one cache entry.
    if (ownerId == null) {
      ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
    }

    RecordSet recordSet = joinedRecordSets.get(ownerId);

    if (recordSet == null) {
      RetailCircle retailCircle = new RMIProxy(Consumer
          .getDefaultConsumer().getSession())
          .newStub(RetailCircle.class);
      VariantHolder resultHolder = new VariantHolder();

      resultHolder.value = new TransientRecordSet();

      VariantHolder errorHolder = new VariantHolder();

      try {
        if (!retailCircle.listJoined(ownerId, resultHolder,
            errorHolder)) {
          throw new RuntimeException((String) errorHolder.value);
        }
      } catch (RemoteException e) {
        throw new RuntimeException(e.getMessage());
      }

      recordSet = (TransientRecordSet) resultHolder.value;
      // Kept until clear runs; later calls for this owner skip the remote call.
      joinedRecordSets.put(ownerId, recordSet);
    }

    return recordSet;
  }

  public static RecordSet getJoinedRecordSet() {
    return getJoinedRecordSet(null);
  }
}
