/*
 * Declares split and bind, two COMMIT-annotated operations with the same shape. A BigDecimal
 * document id, a stock reference, an operation-specific info object and a businessId go in. The
 * resulting box numbers come back as a String array alongside a message, and both operations may
 * throw RemoteException.
 */
package com.jalratro.crosslink.logistics.box.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface AssortedBoxSplit {
    @TxMode(TxMode.COMMIT)
    boolean split(BigDecimal abDocId, Object boxItemStockId, Object splitInfo,
                  Object businessId, VariantHolder<String[]> boxNos,
                  VariantHolder<String> message)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean bind(BigDecimal abDocId, Object stockId, Object bindInfo,
                  Object businessId, VariantHolder<String[]> boxNos,
                  VariantHolder<String> message)
            throws RemoteException;
}
