/*
 * Declares three remote calls: a read-only list and two committing calls, flush and split.
 */
package com.jalratro.crosslink.internalbusiness.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 商品推广会特批交易
 */
public interface InternalFairExpection {

    /**
     * Read transaction; rows come back in rh, errors in eh.
     */
    @TxMode(TxMode.READ)
    public boolean list(String tfr_num, Object criterias, VariantHolder<Object> rh, VariantHolder<String> eh) throws
            RemoteException;

    /**
     * Commits; same arguments as list.
     */
    @TxMode(TxMode.COMMIT)
    public boolean flush(String tfr_num, Object criterias, VariantHolder<Object> rh, VariantHolder<String> eh) throws
            RemoteException;

    /**
     * Keyed by batch_num instead of a fair number; returns only a flag and eh.
     */
    @TxMode(TxMode.COMMIT)
    public boolean split(String batch_num, Object criterias, VariantHolder<String> eh) throws
            RemoteException;
}
