/*
 * Remote contract used as the frame's entity class: inherited read and flush operations plus
 * listByWarehouseId, which fills records for a single warehouse id.
 */
package com.jalratro.crosslink.retail.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface WarehouseRepairOperator extends EntityReadable, EntityFlushable {
    @TxMode (0)
    boolean  listByWarehouseId(BigDecimal warehId, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

}
