/*
 * Declares generating consignment tasks from source bills, added to the listing contract. The
 * source bill type names go in beside a map of recordsets keyed by string. The output and any
 * message come back through the two holders, and the method runs under the COMMIT mode.
 */
package com.jalratro.crosslink.logistics.transport.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface ConsignmentTask extends EntityListable {
    @TxMode(TxMode.COMMIT)
    public boolean generate(String[] sourceBillTypeNames,
                            HashMap<String, Object> recordsets, VariantHolder<Object> result,
                            VariantHolder<String> message) throws RemoteException;
}
