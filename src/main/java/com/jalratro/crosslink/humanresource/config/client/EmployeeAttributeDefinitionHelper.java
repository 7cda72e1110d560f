/*
 * Caches the employee attribute definition list on the client, fetched once through an RMI stub on
 * the default consumer session. getRecordSet triggers load when the cache is empty, clear empties
 * it to force a fresh fetch, and server failures surface as RuntimeException.
 */
package com.jalratro.crosslink.humanresource.config.client;

import com.jalratro.crosslink.humanresource.config.intf.EmployeeAttributeDefinition;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;

/**
 * 员工属性定义客户端辅助工具类。
 */
public class EmployeeAttributeDefinitionHelper {
  //存放员工属性定义列表的缓存。
  private static RecordSet cache = null;

  static {
    // Registers this class together with the name of its clear method with BufferPool when the
    // class loads.
    BufferPool.register(EmployeeAttributeDefinitionHelper.class, "clear");
  }

  //载入员工属性定义列表。
  public static synchronized void load() {
    // This check inside the synchronized method keeps a second caller from fetching again once the
    // first has filled the cache.
    if (EmployeeAttributeDefinitionHelper.cache != null) {
      return;
    }

    EmployeeAttributeDefinition component = new RMIProxy(
        Consumer.getDefaultConsumer().getSession()).newStub(EmployeeAttributeDefinition.class);
    VariantHolder cache_ = new VariantHolder();

    cache_.value = new TransientRecordSet();

    VariantHolder errMsg = new VariantHolder();

    try {
      // A false return or a RemoteException throws before the cache is assigned, so the cache
      // stays null and a later call tries again.
      if (!component.list(null, cache_, errMsg)) {
        throw new RuntimeException((String) errMsg.value);
      }
    } catch (RemoteException ex) {
      throw new RuntimeException(ex.getMessage());
    }

    EmployeeAttributeDefinitionHelper.cache = (RecordSet) cache_.value;
  }

  //清除员工属性定义列表缓存，从而迫使下次调用getRecordSet()方法时重新从服务器载入它。
  //@see #getRecordSet()
  public static synchronized void clear() {
    EmployeeAttributeDefinitionHelper.cache = null;
  }

  //获取员工属性定义列表。第一次调用本方法自动载入它。
  //@return 员工属性定义列表
  //@see #load()
  //@see #clear()
  public static RecordSet getRecordSet() {
    // Callers receive the cached record set itself rather than a copy, and it stays the same
    // object until clear is called.
    if (EmployeeAttributeDefinitionHelper.cache == null) {
      EmployeeAttributeDefinitionHelper.load();
    }

    return EmployeeAttributeDefinitionHelper.cache;
  }
}
