/*
 * Declares the error-log contract: it inherits from EntityReadable, EntityFlushable and
 * EntityWaiter and adds two THROW-mode operations, addAsyn and modifyAsyn, whose parameter types
 * match one for one.
 */
package com.jalratro.crosslink.victor.interfacemonitor.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ExtIntfErrLog extends EntityReadable, EntityFlushable,
	EntityWaiter {
    /**
     * Same types as ExtInterfaceDocTask.addAsyn; the second argument is named key here but is
     * typed Object, and results come back through resultKey and resultObj.
     */
    @TxMode(TxMode.THROW)
    public boolean addAsyn(Object requestObj, Object key,
	    VariantHolder<Object> resultKey, VariantHolder<Object> resultObj,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * The parameter types match addAsyn exactly, so only the method name selects add versus
     * modify.
     */
    @TxMode(TxMode.THROW)
    public boolean modifyAsyn(Object request, Object key,
	    VariantHolder<Object> resultKey, VariantHolder<Object> resultObj,
	    VariantHolder<String> messageBuffer) throws RemoteException;
}
