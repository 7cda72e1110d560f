/*
 * Caches the business-type records fetched from the server's BusinessType service and hands out
 * filtered copies. load fills one static cache once under the class lock, clear empties it, and
 * the class registers itself with BufferPool under the name of clear. getRecordSet loads lazily
 * and getByDocType filters that cache. getByUserDocType bypasses the cache: it finds the doc type
 * in DocType.map, lists that entity over RMI, fetches the user's validated business types, and
 * keeps only the active entity rows the user is allowed.
 */
package com.jalratro.crosslink.config.client;

import com.jalratro.crosslink.config.intf.BusinessType;
import com.jalratro.crosslink.config.intf.UserBusinessType;
import com.jalratro.crosslink.types.DocType;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;

public class BusinessTypeHelper {
  /**
   * Shared by all callers; null means not yet loaded or cleared.
   */
  private static RecordSet cachedRecordSet = null;

  static {
    // The string passed here is the name of the clear method below, so renaming one without the
    // other breaks the link.
    BufferPool.register(BusinessTypeHelper.class, "clear");
  }

  public synchronized static void load() {
    // Checked again under the lock so concurrent first callers load only once.
    if (cachedRecordSet == null) {
      BusinessType bizType = (new RMIProxy(Consumer
          .getDefaultConsumer().getSession())).newStub(BusinessType.class);

      VariantHolder recordsHldr = new VariantHolder(),
          msgHldr = new VariantHolder();

      recordsHldr.value = new TransientRecordSet();

      try {
        if (!bizType.list(recordsHldr, msgHldr)) {
          throw new Exception((String) msgHldr.value);
        }
      } catch (Exception e) {
        // Keeps only the message; cachedRecordSet stays null, so the next call tries again.
        throw new RuntimeException(e.getMessage());
      }

      cachedRecordSet = (RecordSet) recordsHldr.value;
    }
  }

  public synchronized static void clear() {
    cachedRecordSet = null;
  }

  public static RecordSet getRecordSet() {
    if (cachedRecordSet == null) {
      load();
    }

    return cachedRecordSet;
  }

  /**
   * Builds a new set with the cache's format holding clones, so callers can change the result
   * without touching the cache; a docType matching no row gives an empty set.
   */
  public static RecordSet getByDocType(String docType) {
    RecordSet recordSet = getRecordSet();
    RecordSet ret = new RecordSet(recordSet.getFormat());
    for (int i = 0; i < recordSet.recordCount(); i ++) {
      if (recordSet.getRecord(i).getField("DOC_TYPE").getString()
          .equals(docType)) {
        ret.append((Record) recordSet.getRecord(i).clone());
      }
    }
    return ret;
  }
  public static RecordSet getByUserDocType(Object user, String docType) {
    String[][] s = DocType.map;
    // Column indexes into each DocType.map row: id, package segment, and interface name.
    int iId = 0, iClass = 3, iBowCode = 4;
    String bowCode = null, className;
    Object userIden = null;
    Object unitIden = null;
    Object salesOrdIden = null;
    VariantHolder recordsHldr = new VariantHolder();
    VariantHolder msgHldr = new VariantHolder();
    RecordSet recordsSet = null;
    RecordSet compareRecordsSet = null;
    className = "";
    // The first row whose id equals docType wins.
    for (int i = 0; i < s.length; i++) {
      if (s[i][iId].equals(docType)) {
        bowCode = s[i][iBowCode];
        // For example, segment "x" and code "Y" give com.jalratro.crosslink.x.intf.Y.
        className = "com.jalratro.crosslink." + s[i][iClass] + ".intf." +
            bowCode;
        break;
      }
    }
    // An unknown docType or a blank code skips all remote calls and returns recordsSet, still null
    // at this point.
    if (bowCode != null && bowCode.trim().length() > 0) {
      try {
        RMIProxy bizRMIProxy = new RMIProxy(Consumer.getDefaultConsumer().
                                            getSession());
        EntityReadable readable = (EntityReadable) bizRMIProxy.newStub(Class.
            forName(className));
        recordsHldr.value = new TransientRecordSet();
        // A null condition is passed to this list call.
        boolean isOK = readable.list(null, recordsHldr, msgHldr);
        if (!isOK) {
          throw new RuntimeException( (String) msgHldr.value);
        }
        compareRecordsSet = (RecordSet)recordsHldr.value;
        UserBusinessType bizType = (new RMIProxy(Consumer
            .getDefaultConsumer().getSession())).newStub(UserBusinessType.class);
        recordsHldr.value = new TransientRecordSet();
        // Fetches the business types this user is allowed for docType.
        isOK = bizType.listValidated(user, docType, recordsHldr, msgHldr);
        if (!isOK) {
          throw new RuntimeException((String) msgHldr.value);
        }
        recordsSet = (RecordSet) recordsHldr.value;
        RecordSet ret = new RecordSet(compareRecordsSet.getFormat());
        // iLong stays 0, so each locate searches recordsSet from its first record and any result
        // of at least 0 counts as found.
        int iLong = 0;
        for (int j = 0; j < compareRecordsSet.recordCount(); j++) {
          // For docType "PO", each row's PO_TYPE value is looked up as BIZ_TYPE alongside DOC_TYPE
          // "PO", and only rows with ACTIVE "T" are tested.
          if (compareRecordsSet.getRecord(j).getField("ACTIVE").getString().
              equals("T") && recordsSet.locate(iLong,
              new String[] {"DOC_TYPE", "BIZ_TYPE",
              }
              , new Object[] {docType, compareRecordsSet.getRecord(j).getField(docType +
              "_TYPE").getString()}
              , iLong) >= iLong) {
            ret.append((Record) compareRecordsSet.getRecord(j).clone());
          }
        }
        return ret;
      }
      catch (Exception ex) {
        // Checked exceptions such as a failed Class.forName, and the errors thrown above, are
        // rewrapped with only their message.
        throw new RuntimeException(ex.getMessage());
      }
    }
    return recordsSet;

  }
}
