/*
 * Declares a single report operation. It takes an untyped parameter, passes its output and an
 * error message back through holders, and returns a boolean.
 */
package com.jalratro.crosslink.finance.report.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public abstract interface IncomeStatement {
    @TxMode(TxMode.READ)
    public abstract boolean report(Object param, VariantHolder<Object> result,
                                   VariantHolder<String> error) throws RemoteException;
}
