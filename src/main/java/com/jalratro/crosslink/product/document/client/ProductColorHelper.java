/*
 * Caches product-color records on the client, keyed by the lookup key, and fetches any missing
 * record from the server through an RMI stub. It also hands selection requests on to
 * ProductColorSelectDialog. Cache and record format are static, and clear resets both.
 */
package com.jalratro.crosslink.product.document.client;

import com.jalratro.crosslink.product.document.intf.ProductColor;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * <p>Description: 产品颜色助手（带缓存的查询与选择）</p>
 */
public class ProductColorHelper {
  private static HashMap<String, Record> recordCache = null;
  private static RecordFormat recordFormat = null;

  static {
    BufferPool.register(ProductColorHelper.class, "clear");
  }
  /**
   * After clear, the next get fetches from the server again and keeps the format of that fetch as
   * the shared recordFormat.
   */
  public static synchronized void clear() {
    recordCache = null;
    recordFormat = null;
  }

  /**
   * key must be an Object[]. Any other type makes the cast throw, and that exception is caught, so
   * get returns false with the message. With a null resultHolder, get only fills the cache.
   */
  public static boolean get(Object key, VariantHolder<Object> resultHolder,
                            VariantHolder<String> errorHolder) {
    try {
      String ids = "";
      for (Object o : (Object[]) key) {
        // BigDecimal parts get a "#" prefix and every part ends in a newline: {BigDecimal 12,
        // "RED"} becomes "#12\nRED\n", so the number 12 and the string "12" map to different
        // entries.
        ids += (o instanceof BigDecimal ? "#" : "") + (o + "" + "\n");
      }
      if (recordCache == null) {
        recordCache = new HashMap<String, Record> ();
      }
      Record r = null;
      if (recordCache != null) {
        r = recordCache.get(ids);
      }
      if (r == null) {
        ProductColor productColor =
            new RMIProxy(Consumer.getDefaultConsumer().
                                        getSession()).newStub(ProductColor.
            class);
        VariantHolder recordsetHolder = new VariantHolder();
        recordsetHolder.value = new TransientRecordSet();
        if (!productColor.get(key, recordsetHolder, errorHolder)) {
          throw new Exception(errorHolder.value);
        }
        r = ( (RecordSet) recordsetHolder.value).getRecord(0);
        // The first fetched record's format becomes recordFormat. Each later record is rebuilt
        // from its bytes under that same format, so every cached record shares it.
        if (recordFormat == null) {
          recordFormat = r.getFormat();
        }
        else {
          Record r2 = new Record(recordFormat);
          r2.setBytes(r.getBytes());
          r = r2;
        }
        // When a miss finds more than 2000 entries, the whole cache is emptied before the insert,
        // so it never holds more than 2001 records.
        if (recordCache.size() > 2000) {
          recordCache.clear();
        }
        recordCache.put(ids, r);
      }
      if (resultHolder != null) {
        // The result set holds r.clone() rather than the cached record, so a caller changing the
        // result leaves the cache entry as it was.
        RecordSet rs = new RecordSet(recordFormat);
        rs.append( (Record) r.clone());
        resultHolder.value = rs;
      }
      return true;
    }
    catch (Exception e) {
      errorHolder.value = e.getMessage();
      return false;
    }
  }

  public static RecordSet select(Component parent, ConditionTree filter,
                                 boolean allowPageSwitch,
                                 boolean allowMultipleSelection) {
    return ProductColorSelectDialog.select(parent, filter, allowPageSwitch,
                                           allowMultipleSelection);
  }

  public static RecordSet selectEr(Component parent, String url,
                                   Object criteria,
                                   ConditionTree filter, boolean allowPageSwitch,
                                   boolean allowMultipleSelection) {
    return ProductColorSelectDialog.selectEr(parent, url, criteria, filter,
                                             allowPageSwitch,
                                             allowMultipleSelection);
  }

}
