/*
 * Declares resending a courier consignment, identified by a handle, through a carrier with a
 * stated reason under the COMMIT mode.
 */
package com.jalratro.crosslink.logistics.transport.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface CourierResend {
    /**
     * The key of the resulting courier consignment bill comes back through its own typed holder in
     * place of a generic result holder.
     */
    @TxMode(TxMode.COMMIT)
    public boolean resend(Object handle, Object carrier,
                          Object resendReason,
                          VariantHolder<Object> resendCourierConsignBillKey,
                          VariantHolder<String> message) throws RemoteException;
}
