/*
 * Remote read operation that lists usable entries matching a template object. It puts the list and
 * a message in holders and returns success as a boolean.
 */
package com.jalratro.crosslink.product.barcode.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface BarcodeControl extends EntityWaiter {
    @TxMode(TxMode.READ)
    boolean listUsable(Object template,
                       VariantHolder<Object> list,
                       VariantHolder<String> message) throws RemoteException;
}
