/*
 * Caches every document attribute definition, fetched through a remote DocAttributeDefinition
 * stub, and hands out per-document-type copies of it. load fetches only while the cache is null
 * and runs under the class lock; clear resets it, so the next load or getRecordSet fetches again.
 * getRecordSet loads on demand, then filters the cached set.
 */
package com.jalratro.crosslink.config.client;

import com.jalratro.crosslink.config.intf.DocAttributeDefinition;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;

/**
 * Holds the document attribute definitions fetched once from the server until clear() drops them.
 */
public class DocAttributeDefinitionHelper {
  /**
   * Shared by all callers; null means not loaded yet or cleared since.
   */
  private static RecordSet cachedRecordSet = null;

  static {
    // The method is named as a string here, so it must match the clear method below.
    BufferPool.register(DocAttributeDefinitionHelper.class, "clear");
  }

  public synchronized static void load() {
    if (cachedRecordSet == null) {
      DocAttributeDefinition definition = new RMIProxy(Consumer
          .getDefaultConsumer().getSession()).newStub(DocAttributeDefinition.class);
      VariantHolder recordsHldr = new VariantHolder(), msgHldr = new VariantHolder();

      recordsHldr.value = new TransientRecordSet();
      try {
        // A false result turns the server's message into the exception text.
        if (!definition.list(recordsHldr, msgHldr)) {
          throw new Exception((String) msgHldr.value);
        }
      } catch (Exception e) {
        // Any failure, remote or reported, surfaces as an unchecked exception carrying only the
        // message.
        throw new RuntimeException(e.getMessage());
      }
      // Set only after a successful list, so a failed load leaves the cache null and the next call
      // retries.
      cachedRecordSet = (RecordSet) recordsHldr.value;
    }
  }

  public synchronized static void clear() {
    cachedRecordSet = null;
  }

  /**
   * Returns copies of the definitions of docType in line order (an empty set when it has none),
   * the rows that PropertyListPanel.build turns into input fields.
   */
  public static RecordSet getRecordSet(String docType) {
    if (cachedRecordSet == null) {
      load();
    }
    RecordSet recordSet = cachedRecordSet;
    RecordSet ret = new RecordSet(recordSet.getFormat());
    for (int i = 0; i < recordSet.recordCount(); i++) {
      // Matches DOC_TYPE exactly; each row is cloned so callers can edit the result without
      // changing the cache.
      if (recordSet.getRecord(i).getField("DOC_TYPE").getString().equals(docType)) {
        ret.append((Record) recordSet.getRecord(i).clone());
      }
    }
    return ret;
  }
}
