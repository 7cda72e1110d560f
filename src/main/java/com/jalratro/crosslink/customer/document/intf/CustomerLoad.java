package com.jalratro.crosslink.customer.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Customer start load interface.
 */
public interface CustomerLoad {

    /**
     * Generate customers.
     * 
     * @param org
     *            organization.
     * @param filter
     *            customer conditions.
     * @param message
     *            return error message, if not successfully.
     * @return 'true' for successfully, otherwise fail.
     */
    @TxMode(TxMode.COMMIT)
    boolean generate(Object org, Object filter, VariantHolder<String> message)
	    throws RemoteException;
}
