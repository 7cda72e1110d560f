/*
 * Keeps one client-side copy of the department attribute definition list, fetched through an RMI
 * stub on the default consumer session. getRecordSet loads the list on first use, clear drops it
 * so the next call fetches it again, and load turns any server failure into a RuntimeException.
 */
package com.jalratro.crosslink.humanresource.config.client;

import com.jalratro.crosslink.humanresource.config.intf.DepartmentAttributeDefinition;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;

/**
 * 部门属性定义客户端辅助工具类。
 */
public class DepartmentAttributeDefinitionHelper {
  //存放部门属性定义列表的缓存。
  private static RecordSet cache = null;

  static {
    // Hands BufferPool this class and the name of its clear method when the class is loaded.
    BufferPool.register(DepartmentAttributeDefinitionHelper.class, "clear");
  }

  //载入部门属性定义列表。
  public static synchronized void load() {
    // Because this early return sits under the lock, callers that arrive together on first use
    // fetch the list only once.
    if (DepartmentAttributeDefinitionHelper.cache != null) {
      return;
    }

    DepartmentAttributeDefinition component = new RMIProxy(
        Consumer.getDefaultConsumer().getSession()).newStub(DepartmentAttributeDefinition.class);
    VariantHolder cache_ = new VariantHolder();

    cache_.value = new TransientRecordSet();

    VariantHolder errMsg = new VariantHolder();

    try {
      // list fills the supplied TransientRecordSet; a false result throws with the server's
      // message and leaves the cache null, so the next call retries.
      if (!component.list(null, cache_, errMsg)) {
        throw new RuntimeException((String) errMsg.value);
      }
    } catch (RemoteException ex) {
      throw new RuntimeException(ex.getMessage());
    }

    DepartmentAttributeDefinitionHelper.cache = (RecordSet) cache_.value;
  }

  //清除部门属性定义列表缓存，从而迫使下次调用getRecordSet()方法时重新从服务器载入它。
  //@see #getRecordSet()
  public static synchronized void clear() {
    DepartmentAttributeDefinitionHelper.cache = null;
  }

  //获取部门属性定义列表。第一次调用本方法自动载入它。
  //@return 部门属性定义列表
  //@see #load()
  //@see #clear()
  public static RecordSet getRecordSet() {
    // Returns the cached object itself, so every caller shares one record set until clear runs.
    if (DepartmentAttributeDefinitionHelper.cache == null) {
      DepartmentAttributeDefinitionHelper.load();
    }

    return DepartmentAttributeDefinitionHelper.cache;
  }
}
