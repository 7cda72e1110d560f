/*
 * Contract for one generate operation, run under commit transaction mode, that takes untyped param
 * and options objects.
 */
package com.jalratro.crosslink.purchase.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface VenderLoad {
    @TxMode(TxMode.COMMIT)
    public boolean generate(Object param, Object options, VariantHolder<String> message) throws
            RemoteException;
}
