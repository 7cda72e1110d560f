/*
 * Declares the UID job runner that UIDRetailPriceJobTask lists and then executes one key at a
 * time.
 */
package com.jalratro.crosslink.pricing.retail.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * UID counterpart of RetailPriceJob, keyed by UNIT_ID and UTN_NUM.
 */
public interface UIDRetailPriceJob extends EntityListable {

    /**
     * Runs under COMMIT, and a false return stops UIDRetailPriceJobTask for that run.
     */
    @TxMode(TxMode.COMMIT)
    boolean execute(Object key, VariantHolder<String> errToken) throws RemoteException;

}
