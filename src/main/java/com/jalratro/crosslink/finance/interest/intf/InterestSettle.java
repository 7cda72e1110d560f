/*
 * Declares one remote operation that settles interest from a parameter object, returning false
 * with error text in message.
 */
package com.jalratro.crosslink.finance.interest.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface InterestSettle {

    @TxMode(TxMode.COMMIT)
    boolean settle(Object params, VariantHolder<String> message)
            throws RemoteException;
}
