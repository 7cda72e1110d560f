/*
 * Extends Vehicle with lock and unlock, both annotated TxMode.COMMIT. Each one takes a vehicle id
 * typed as Object and a VariantHolder for a message, and returns a boolean.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.Vehicle;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public interface VehicleHome extends Vehicle {
    @TxMode(TxMode.COMMIT)
    public boolean lock(Object vehicleId,
            VariantHolder<String> message);
    
    @TxMode(TxMode.COMMIT)
    public boolean unlock(Object vehicleId,
            VariantHolder<String> message);

}
