/*
 * Lazily fetches the customer grade list from the server once and keeps it in a static cache. The
 * class and the name of its clear method are registered with BufferPool. After clear, the next
 * getRecordSet call fetches the list again.
 */
package com.jalratro.crosslink.customer.config.client;

import com.jalratro.crosslink.customer.config.intf.CustomerGrade;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;

/**
 * 获取客户级别的类
 */
public class CustomerGradeHelper {
  /**
   * null means not yet loaded or cleared.
   */
  private static RecordSet cache = null;

  // 缓存 BufferPool
  static {
    BufferPool.register(CustomerGradeHelper.class, "clear");
  }

  // load 数据从服务器到 RecordSet cache
  public static  synchronized void load() {
    // getRecordSet tests cache without holding the lock, so this second test under the lock keeps
    // concurrent callers from fetching twice.
    if (cache == null) {
      RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
      CustomerGrade stub = proxy.
          newStub(CustomerGrade.class);

      VariantHolder recordSet = new VariantHolder();
      recordSet.value = new TransientRecordSet();
      VariantHolder errorStr = new VariantHolder();
      try {
        // 从服务器取得客户级别列表
        if (!stub.list(null, recordSet, errorStr)) {
          // A false result throws the server's error text; cache stays null, so the next call
          // tries again.
          throw new RuntimeException( (String) errorStr.value);
        }
      }
      catch (RemoteException e) {
        // Only the message of the RemoteException is kept.
        throw new RuntimeException(e.getMessage());
      }
      // 如果取得成功，则将 recordSet 作为缓存
      cache = (RecordSet) recordSet.value;
    }
    return;
  }

  public static synchronized void clear() {
    cache = null;
    return;
  }

  public static RecordSet getRecordSet() {
    if (cache == null) {
      load();
    }
    return cache;
  }
}
