/*
 * Declares the listable job entry point that the accumulate task calls remotely; false means
 * failure, with the reason left in message.
 */
package com.jalratro.crosslink.finance.interest.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface InterestAccumulateJob extends EntityListable {

    @TxMode(TxMode.COMMIT)
    boolean execute(Object params, VariantHolder<String> message)
            throws RemoteException;
}
