/*
 * Adds one COMMIT-marked execute to EntityListable. It takes untyped retain bounds and reports the
 * outcome as a boolean plus a message holder.
 */
package com.jalratro.crosslink.retail.counter.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ShopSettleJob extends EntityListable {
    @TxMode(TxMode.COMMIT)
    public boolean execute(Object retainBounds, VariantHolder<String> retMessage) throws RemoteException;
}
