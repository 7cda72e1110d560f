/*
 * Adds COMMIT-annotated queue and dequeue operations keyed by order id, order code and document
 * item. Both hand back the next document item as a String.
 */
package com.jalratro.crosslink.logistics.box.homeintf;

import com.jalratro.crosslink.logistics.box.intf.ScanTableQueue;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface ScanTableQueueHome extends ScanTableQueue {
    /**
     * queueId comes back as a String, whereas ScanTableQueue.list and flush take the queue id as a
     * BigDecimal.
     */
    @TxMode(TxMode.COMMIT)
    boolean queue(BigDecimal orderId, String orderCode, BigDecimal docItemId,
                  String docItemType, BigDecimal orderQty,
                  BigDecimal invQty,
                  VariantHolder<String> queueId,
                  VariantHolder<String> nextDocItem);

    @TxMode(TxMode.COMMIT)
    boolean dequeue(BigDecimal orderId, String orderCode, BigDecimal docItemId,
                    String docItemType,
                    VariantHolder<String> nextDocItem);
}
