/*
 * Declares a single committing operation that binds two numeric identifiers together under one key
 * within a transaction.
 */
package com.jalratro.crosslink.logistics.stocktake.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface AssortedStockUnitBind {
    /**
     * data and errMsg are holders the implementation can fill for the caller.
     */
    @TxMode(TxMode.COMMIT)
    boolean bind(BigDecimal firstId, BigDecimal secondId, Object key, Object params, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
}
