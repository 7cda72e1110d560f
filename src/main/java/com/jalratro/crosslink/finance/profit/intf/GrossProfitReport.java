package com.jalratro.crosslink.finance.profit.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 *  Gross profit report
 */
public interface GrossProfitReport {

    /**
     * @param type This parameter's meaning is defined by concrete
     * implementation. In most cases, it represents a query pattern.
     * @param param Parameter value for the query.
     * @param option Options for the query.
     * @param context Context info for the query.
     * @param serviceData Query result data set.
     * @param message Failure message if the method fails.
     * @return True if the method succeeds, false otherwise.
     * @exception RemoteException Thrown by underlying
     * environment.
     */
    @TxMode(TxMode.READ)
    boolean list(int type, Object param, Object option, Object context,
                VariantHolder<Object> serviceData, VariantHolder<String> message)
            throws RemoteException;
}
