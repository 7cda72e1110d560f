/*
 * Remote contract for sales price jobs: listing comes from the inherited base, and execute runs
 * one job by key in a committing transaction.
 */
package com.jalratro.crosslink.pricing.sales.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SalesPriceJob extends EntityListable {

    @TxMode(TxMode.COMMIT)
    public boolean execute(Object key, VariantHolder<String> message) throws RemoteException;

}
