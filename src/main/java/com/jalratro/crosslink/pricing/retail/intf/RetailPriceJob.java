/*
 * Declares a listable job whose execute runs one entry by key in a committing transaction; the
 * tasks list entries, then execute each key.
 */
package com.jalratro.crosslink.pricing.retail.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface RetailPriceJob extends EntityListable {

    @TxMode(TxMode.COMMIT)
    boolean execute(Object key, VariantHolder<String> errToken) throws RemoteException;

}
