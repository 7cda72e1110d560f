/*
 * Keeps a process-wide cache of the SAT record list, fetched once over the remote session and
 * dropped by clear. Lookups load it on demand and then search it by group, by id, or by group and
 * number, throwing when a single record is not found.
 */
package com.jalratro.crosslink.product.config.client;

import com.jalratro.crosslink.product.config.intf.Sat;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

public class SatHelper {
  /**
   * Null means not loaded; every getter checks it and calls load.
   */
  private static RecordSet recordSet = null;
  private static HashMap<String, RecordSet> recordSetCache = new HashMap<String, RecordSet>();

  static {
    // Gives BufferPool this class and the name of its clear method as a string, which must stay in
    // step with the method.
    BufferPool.register(SatHelper.class, "clear");
  }

  /**
   * The null test is repeated under the class lock, so callers that saw null together trigger one
   * remote fetch. Failures, remote or returned, become a RuntimeException carrying only the
   * message, and recordSet stays null.
   */
  public static synchronized void load() {
    if (recordSet == null) {
      Sat sat = (new RMIProxy(Consumer
          .getDefaultConsumer().getSession())).newStub(Sat.class);

      VariantHolder recordH = new VariantHolder();

      recordH.value = new TransientRecordSet();

      VariantHolder errorH = new VariantHolder();

      try {
        if (!sat.list(null, recordH, errorH)) {
          throw new Exception((String) errorH.value);
        }
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }

      recordSet = (RecordSet) recordH.value;
    }
  }

  public static synchronized void clear() {
    recordSet = null;
  }

  public static RecordSet getRecordSet() {
    if (recordSet == null) {
      load();
    }

    return recordSet;
  }

  /**
   * On a cache miss, builds a new set of cloned records whose SPEC_GRP_ID equals the argument; a
   * group with no SATs gives an empty set, not null.
   */
  public static RecordSet listBySpecGroupId(String specGroupId) {
    if (recordSet == null) {
      load();
    }

    RecordSet ret = recordSetCache.get(specGroupId);

    if (ret == null) {
      ret = new RecordSet(recordSet.getFormat());

      for (int i = 0; i < recordSet.recordCount(); i++) {
        if (recordSet.getRecord(i).getField("SPEC_GRP_ID").getString().equals(
            specGroupId)) {
          ret.append((Record) recordSet.getRecord(i).clone());
        }
      }
    }

    return ret;
  }

  public static Record getBySatId(BigDecimal satId) {
    if (recordSet == null) {
      load();
    }

    // locate returns a negative index when no SAT_ID matches; the record found is the cached one
    // itself, not a copy.
    int index = recordSet.locate(0, "SAT_ID", satId, 0);

    if (index >= 0) {
      return recordSet.getRecord(index);
    } else {
      throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
          .getCaption("SAT.SAT_ID"), satId));
    }
  }

  public static Record getBySatNumber(String specGroupId, String satNum) {
    if (recordSet == null) {
      load();
    }

    // Matches on group and number together, so the same number under another group is not found.
    int index = recordSet.locate(0, new String[] {
        "SPEC_GRP_ID", "SAT_NUM" }, new Object[] { specGroupId, satNum }, 0);

    if (index >= 0) {
      return recordSet.getRecord(index);
    } else {
      throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
          .getCaption("SAT.SAT_NUM"), satNum));
    }
  }
}
