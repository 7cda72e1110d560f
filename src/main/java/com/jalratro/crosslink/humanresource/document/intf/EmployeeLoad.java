package com.jalratro.crosslink.humanresource.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Human resource management system document, employee information table (EMPLOYEE) remote interface.
 */
public interface EmployeeLoad {

    /**
     * Runs inside a transaction; returns false with the text in message instead of throwing for
     * ordinary failures.
     */
    @TxMode(TxMode.COMMIT)
    public boolean generate(Object parameter, Object document, VariantHolder<String> message) throws RemoteException;

}
