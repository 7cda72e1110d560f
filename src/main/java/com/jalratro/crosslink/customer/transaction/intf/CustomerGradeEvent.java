/*
 * Combines the inherited read and list contracts with check, which marks a grade event checked and
 * may cancel it; check runs in COMMIT transaction mode.
 */
package com.jalratro.crosslink.customer.transaction.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface CustomerGradeEvent extends EntityMonoReadable, EntityListable{

     @TxMode(TxMode.COMMIT)
     boolean check(Object key, Object obj, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;
}
