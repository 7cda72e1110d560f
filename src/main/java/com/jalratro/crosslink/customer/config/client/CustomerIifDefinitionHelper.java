/*
 * Lazily fetches the import attribute definition list from the server and keeps it in a static
 * cache. The class and the name of its clear method are registered with BufferPool. After clear,
 * the next getRecordSet call fetches the list again.
 */
package com.jalratro.crosslink.customer.config.client;

import com.jalratro.crosslink.customer.config.intf.CustomerIifDefinition;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;

/**
 * 获取信息导入组件信息表的自定义属性数据类
 */
public class CustomerIifDefinitionHelper {
    /**
     * null means not yet loaded or cleared.
     */
    private static RecordSet cache = null;

    // 缓存 BufferPool
    static {
        BufferPool.register(CustomerIifDefinitionHelper.class, "clear");
    }

    // load 数据从服务器到 RecordSet cache
    public static synchronized void load() {
        // getRecordSet tests cache outside the lock, so this re-check under the lock keeps two
        // callers from both fetching.
        if (cache == null) {
            RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
            CustomerIifDefinition stub = proxy.
                                      newStub(CustomerIifDefinition.class);

            VariantHolder recordSet = new VariantHolder();
            // An empty record set that the list call fills in.
            recordSet.value = new TransientRecordSet();
            VariantHolder errorStr = new VariantHolder();
            try {
                // 从服务器取得属性定义列表
                if (!stub.list(null, recordSet, errorStr)) {
                    // A false result throws the server's error text and leaves cache null, so a
                    // later call retries.
                    throw new RuntimeException((String) errorStr.value);
                }
            }
            catch (RemoteException e) {
                // Only the message of the RemoteException is passed on.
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

    /**
     * Unsynchronized fast path; load does the locked fetch only while the cache is empty.
     */
    public static RecordSet getRecordSet() {
        if (cache == null) {
            load();
        }
        return cache;
    }
}
