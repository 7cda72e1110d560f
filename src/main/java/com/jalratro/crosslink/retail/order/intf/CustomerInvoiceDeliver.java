/*
 * Adds one COMMIT-mode generate call to EntityListable.
 */
package com.jalratro.crosslink.retail.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.ArrayList;

public interface CustomerInvoiceDeliver extends EntityListable {

    /**
     * Takes an order key and params and hands its output back as an ArrayList of Object arrays in
     * the invoices holder, with a message beside it.
     */
    @TxMode(TxMode.COMMIT)
    boolean generate(Object orderKey, Object params,
                     VariantHolder<ArrayList<Object[]>> invoices,
                     VariantHolder<String> message) throws RemoteException;
}
