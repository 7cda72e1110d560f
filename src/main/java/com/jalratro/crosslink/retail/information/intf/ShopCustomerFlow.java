/*
 * Declares the readable and flushable customer-flow entity, plus a commit-mode register that takes
 * an input object and reports failures through out.
 */
package com.jalratro.crosslink.retail.information.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ShopCustomerFlow extends EntityReadable, EntityFlushable {

    @TxMode(TxMode.COMMIT)
    public boolean register(Object in, VariantHolder<String> out)
            throws RemoteException;

}
