/*
 * Declares four remote customer operations that each take and return a string; TxMode marks
 * bindQuery and query as read-only, and bind and register as committing.
 */
package com.jalratro.crosslink.alistore.es.intf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface Cust {
    @TxMode(TxMode.READ)
    public String bindQuery(String msg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public String bind(String msg) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public String register(String msg) throws RemoteException;

    @TxMode(TxMode.READ)
    public String query(String msg) throws RemoteException;

}
