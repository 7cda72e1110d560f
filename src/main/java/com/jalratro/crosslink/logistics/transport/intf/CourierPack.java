/*
 * Declares packing courier receipts at a locator and fetching what a locator holds, both under the
 * COMMIT mode. Both methods take the locator as their first argument.
 */
package com.jalratro.crosslink.logistics.transport.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface CourierPack {
    /**
     * Besides the locator, pack takes the receipt type names and codes and the packing weight. It
     * has no result holder, so only the boolean and the message report back.
     */
    @TxMode(TxMode.COMMIT)
    public boolean pack(Object locator, Object courierReceiptTypeNamesAndCodes,
                        Object packingWeight, VariantHolder<String> message)
        throws RemoteException;

    /**
     * Fetch returns its data through the result holder, keyed by the same kind of locator that
     * pack takes.
     */
    @TxMode(TxMode.COMMIT)
    public boolean fetch(Object locator, VariantHolder<Object> result,
                         VariantHolder<String> message) throws RemoteException;
}
