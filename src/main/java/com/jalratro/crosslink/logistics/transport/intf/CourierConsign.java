/*
 * Declares consigning courier receipts to a carrier on a consignment date under the COMMIT mode.
 * The receipts arrive as one Object array of type names and codes. Apart from the boolean, only
 * the message holder reports back.
 */
package com.jalratro.crosslink.logistics.transport.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface CourierConsign {
    @TxMode(TxMode.COMMIT)
    public boolean consign(Object[] courierReceiptTypeNamesAndCodes,
                           Object carrier, Object consignmentDate,
                           VariantHolder<String> message) throws RemoteException;
}
