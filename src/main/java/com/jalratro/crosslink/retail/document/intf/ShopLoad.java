/*
 * Contract with one generate operation that takes data and a condition and returns a boolean and a
 * message.
 */
package com.jalratro.crosslink.retail.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ShopLoad {
    @TxMode (1)
    boolean  generate(Object data, Object condition, VariantHolder<String> message)
        throws RemoteException;

}
